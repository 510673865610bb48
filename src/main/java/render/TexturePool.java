/*
 * Pools framebuffer-backed GL textures of one configured size, up to a fixed capacity. acquire
 * hands out the most recently freed slot, or creates a new one while under capacity, and makes
 * sure its GPU objects exist; release puts it back in the free deque with a fresh timestamp.
 * trimIdleOlderThan frees the GPU objects of slots idle past a timeout but keeps the slot objects,
 * which acquire re-initializes on reuse. configure sets the size once and, on a size change,
 * releases every texture, including those in use.
 */
package render;

import java.util.ArrayDeque;
import java.util.Deque;

import app.display.DebugLog;
import app.display.GlUtil;

public class TexturePool {
    private boolean configured = false;
    private final int capacity;
    private final boolean lazyAllocation;
    private int width;
    private int height;
    private final Deque<PooledTexture> freeTextures;
    private final Deque<PooledTexture> inUseTextures;

    public TexturePool(boolean lazyAllocation, int capacity) {
        this.capacity = capacity;
        this.lazyAllocation = lazyAllocation;
        // The ArrayDeque capacity only sizes the initial storage; the actual limit is enforced in
        // acquire.
        this.freeTextures = new ArrayDeque<PooledTexture>(capacity);
        this.inUseTextures = new ArrayDeque<PooledTexture>(capacity);
        this.configured = false;
    }

    /**
     * 清理闲置的allocated textures
     */
    public int trimIdle() {
        return trimIdleOlderThan(500L);
    }

    // tips: 通过timeout的方式判断哪些是闲置的
    public int trimIdleOlderThan(long timeout) {
        int cleaned = 0;

        for (PooledTexture tex : this.freeTextures) {
            // A free slot released 600 ms ago with GPU objects is freed under the 500 ms default;
            // it stays in freeTextures, so slot counts and the capacity check are unchanged.
            if (tex.isGpuInitialized() && tex.idleMillis() > timeout) {
                tex.releaseGpu();
                ++cleaned;
            }
        }

        if (cleaned > 0) {
            DebugLog.perf("TexturePool", "Cleaned up " + cleaned + " idle textures (timeout=" + timeout + "ms)");
        }

        return cleaned;
    }

    public void releaseAll() {
        for (PooledTexture tex : this.inUseTextures) {
            tex.releaseResources();
        }

        this.inUseTextures.clear();

        for (PooledTexture tex : this.freeTextures) {
            tex.releaseResources();
        }

        this.freeTextures.clear();
        // Clearing configured lets the next configure call accept any size as a first
        // configuration.
        this.configured = false;
    }

    public void configure(int width, int height) {
        if (!this.configured) {
            this.width = width;
            this.height = height;
            this.configured = true;
            DebugLog.info("TexturePool", "Pool configured for " + width + "x" + height + " (lazy loading enabled)");
            // tips: 如果已配置过且尺寸变化，释放所有纹理后按新尺寸重新配置
        } else if (this.width != width || this.height != height) {
            DebugLog.info("TexturePool", "Reconfiguring pool from " + this.width + "x" + this.height + " to " + width + "x" + height);
            // releaseAll also drops in-use slots from tracking, so a later release of one of them
            // throws IllegalStateException.
            this.releaseAll();
            this.width = width;
            this.height = height;
            this.configured = true;
        }

    }

    public void release(PooledTexture target) {
        // tips: 如果这个插槽不存在于used插槽队列，触发崩溃
        if (!this.inUseTextures.contains(target)) {
            throw new IllegalStateException("Texture not in use by this pool");
        } else {
            this.inUseTextures.remove(target);
            // Stamping the time on release makes idleMillis measure time spent free, which
            // trimIdleOlderThan compares with its timeout.
            target.markUsed();
            this.freeTextures.addLast(target);
        }
    }

    public PooledTexture acquire() throws GlUtil.GlException {
        PooledTexture slot;
        // tips: 如果free不为空，说明有已分配的插槽可以使用，直接复用
        // tips: 如果free全部使用完毕，且当前分配过的插槽数量小于max数量，动态分配新的插槽
        if (!this.freeTextures.isEmpty()) {
            // removeLast pairs with addLast in release, so the most recently freed slot is reused
            // first and older slots stay idle long enough to be trimmed.
            slot = this.freeTextures.removeLast();
            DebugLog.debug("TexturePool", "Reusing free texture from pool (LIFO), idle=" + slot.idleMillis() + "ms");
        } else {
            // freeTextures is empty on this branch, so the total is just the in-use count; e.g.
            // with capacity 3 and 3 in use, acquire throws.
            int currentTotal = this.freeTextures.size() + this.inUseTextures.size();
            if (currentTotal >= this.capacity) {
                throw new IllegalStateException("No textures available. Pool capacity=" + this.capacity + ", in-use=" + this.inUseTextures.size() + ", free=" + this.freeTextures.size());
            }

            int total = currentTotal + 1;
            // New slots take the pool's current width and height, as last set by configure.
            slot = new PooledTexture(this.width, this.height);
            DebugLog.info("TexturePool", "Lazily allocated new texture slot (" + total + "/" + this.capacity + "), size[" + this.width + ", " + this.height + "]");
        }

        // Handles both brand-new slots and reused slots whose GPU objects were trimmed.
        slot.ensureInitialized(this.lazyAllocation);
        slot.markUsed();
        // tips: 在acquire的时候往used插入，release时据此校验
        this.inUseTextures.add(slot);
        return slot;
    }


    public static class PooledTexture {
        public int texture = 0;
        public int framebuffer = 0;
        public final int width;
        public final int height;
        private boolean gpuReady;
        private long lastUsedMillis;

        public PooledTexture(int width, int height) {
            this.width = width;
            this.height = height;
            this.gpuReady = false;
            this.lastUsedMillis = System.currentTimeMillis();
        }

        public void ensureInitialized(boolean lazyAllocation) throws GlUtil.GlException {
            if (!this.gpuReady) {
                this.texture = GlUtil.createTexture2D(this.width, this.height, lazyAllocation);
                this.framebuffer = GlUtil.createFramebuffer(this.texture);
                this.gpuReady = true;
                this.lastUsedMillis = System.currentTimeMillis();
                DebugLog.debug("TexturePool", "Lazily initialized GPU resources: " + this.toString());
            }
        }

        public long idleMillis() {
            return System.currentTimeMillis() - this.lastUsedMillis;
        }

        public boolean isGpuInitialized() {
            return this.gpuReady;
        }

        public void markUsed() {
            this.lastUsedMillis = System.currentTimeMillis();
        }

        public void releaseResources() {
            this.releaseGpu();
        }

        public void releaseGpu() {
            // The gpuReady guard makes a second call do nothing, and zeroing the ids keeps a name
            // from being deleted twice.
            if (this.gpuReady) {
                if (this.texture != 0) {
                    GlUtil.deleteTexture(this.texture);
                    this.texture = 0;
                }
                if (this.framebuffer != 0) {
                    GlUtil.deleteFramebuffer(this.framebuffer);
                    this.framebuffer = 0;
                }
                this.gpuReady = false;
                DebugLog.debug("TexturePool", "Released GPU resources for idle texture: " + this.width + "x" + this.height);
            }
        }

        @Override
        public String toString() {
            return String.format("TextureInfo{tex=%d, fbo=%d, %dx%d, gpuInit=%b, idle=%dms}", this.texture, this.framebuffer, this.width, this.height, this.gpuReady, this.idleMillis());
        }
    }
}
