/*
 * Buffers decoded texture frames in a bounded ArrayBlockingQueue between producers calling
 * offerFrame and consumers calling takeFrame or selectFrame, while atomic counters track size,
 * frames offered, taken and dropped, and summed frame ages. offerFrame rejects frames older than
 * 100 ms and, when the queue is full, evicts the oldest frame and marks it released to make room.
 * selectFrame picks the newest frame whose pts is not after the clock-adjusted target and removes
 * the older frames along with it. drain empties the queue through a callback.
 */
package render;

import android.os.Trace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import media.texture.TextureFrame;

import timing.FrameClock;

/**
 * 帧队列 - 线程安全的有界队列，用于缓存解码后的帧
 * <p>
 * 特性：
 * - 线程安全的offer和take操作
 * - 有界容量，避免内存溢出
 * - 非阻塞offer，满时丢弃最旧的帧
 * - 非阻塞take，空时返回null
 * <p>
 * 注意：该类帮助管理注册在队列中的frames的生命周期
 */
public class FrameQueue {
    /**
     * 队列容量上限
     */
    private final int capacity;
    /**
     * 当前队列中的帧数
     */
    private final AtomicInteger size = new AtomicInteger(0);
    /**
     * 累计offer的帧数
     */
    private final AtomicLong offeredCount = new AtomicLong(0);
    /**
     * 累计取出的帧数
     */
    private final AtomicLong takenCount = new AtomicLong(0);
    /**
     * 累计丢弃的帧数（offer失败时丢弃旧帧以腾出空间，明显过期帧主动丢弃）
     */
    private final AtomicLong droppedCount = new AtomicLong(0);
    /**
     * 取出帧时的累计延迟
     */
    private final AtomicLong totalLatency = new AtomicLong(0);
    /**
     * 累计延迟采样数，主要用于计算平均延迟
     */
    private final AtomicLong latencySampleCount = new AtomicLong(0);
    /**
     * 用于补偿期望显示时间的时钟
     */
    private FrameClock clock;
    /**
     * 实际存储帧的阻塞队列
     */
    private final BlockingQueue<TextureFrame> queue;

    /**
     * 创建帧队列
     *
     * @param capacity 最大容量（帧数）
     */
    public FrameQueue(int capacity) {
        this.capacity = capacity;
        // ArrayBlockingQueue keeps FIFO order, so the head is always the oldest queued frame; both
        // the eviction in offerFrame and the scan in selectFrame rely on this.
        this.queue = new ArrayBlockingQueue<>(capacity);
    }

    /**
     * 设置时钟
     */
    public void setClock(FrameClock clock) {
        // May be left null, in which case selectFrame applies no offset.
        this.clock = clock;
    }

    /**
     * 清空队列，把每一帧交给frameReleaser处理，并重置计数
     */
    public void drain(FrameConsumer frameReleaser) {
        // Polls until the queue reports empty; with a null frameReleaser the frames are removed
        // without any callback.
        do {
            TextureFrame frame = queue.poll();
            if (frame == null) {
                break;
            }
            if (frameReleaser != null) {
                frameReleaser.accept(frame);
            }
        } while (true);
        // Only size and droppedCount are reset; the offered, taken and latency totals keep
        // accumulating across drains.
        size.set(0);
        droppedCount.set(0L);
    }

    /**
     * 获取平均延迟
     */
    public long getAverageLatency() {
        long count = latencySampleCount.get();
        // Integer division of summed ages by sample count, e.g. 25000 over 3 samples gives 8333;
        // with no samples it returns 0 instead of dividing by zero.
        return count > 0 ? totalLatency.get() / count : 0;
    }

    public int getSize() {
        return size.get();
    }

    public TextureFrame takeFrame() {
        TextureFrame frame = queue.poll();
        if (frame != null) {
            size.decrementAndGet();
            takenCount.incrementAndGet();
            long latency = frame.getAgeUs();
            totalLatency.addAndGet(latency);
            latencySampleCount.incrementAndGet();
        }
        return frame;
    }

    /**
     * offer a frame
     *
     * @param frame     要加入队列的帧
     * @param timeoutMs 未使用
     * @return offer是否成功
     */
    public boolean offerFrame(TextureFrame frame, long timeoutMs) {
        // @hint: 明显超时的帧会主动丢弃，超过100ms，不进队列
        if ((System.nanoTime() / 1000L) - frame.arrivalUs > 100 * 1000) {
            // Age is in microseconds (nanoTime / 1000) measured against arrivalUs; e.g. arrival
            // 1,000,000 and now 1,150,000 gives 150,000 > 100,000, so the frame is counted as
            // dropped and false is returned without queuing it.
            droppedCount.incrementAndGet();
            return false;
        } else {
            boolean offerResult = queue.offer(frame);
            if (!offerResult) {
                TextureFrame oldest = queue.poll();
                // A null head means a consumer emptied the queue between the failed offer and this
                // poll; false is returned and the new frame is not queued.
                if (oldest == null) {
                    return offerResult;
                }
                size.decrementAndGet();
                droppedCount.incrementAndGet();
                // @hint: 队列满导致offer失败时，主动丢弃最旧的帧并释放它
                oldest.markReleased();
                // Another producer may have taken the freed slot, so this second offer can still
                // fail, leaving size and offeredCount unchanged.
                offerResult = queue.offer(frame);
                if (!offerResult) {
                    return offerResult;
                }
            }
            size.incrementAndGet();
            offeredCount.incrementAndGet();
            return offerResult;
        }
    }

    /**
     * 以同步方式根据pts选择一帧，找到不晚于期望时间的最新一帧，丢弃落后的，返回合适的
     *
     * @param expectedPresentationTime 期望pt，明显落后的帧都会被剔除
     * @return FrameSelection
     */
    public synchronized FrameSelection selectFrame(long expectedPresentationTime) {
        // Returns before the clock offset is applied, so an empty result reports the unadjusted
        // time, and before beginSection, so no trace section is left open.
        if (queue.isEmpty()) {
            return new FrameSelection(null, new ArrayList<>(), expectedPresentationTime);
        }
        if (clock != null) {
            // tips: avSync的补偿offset
            expectedPresentationTime += clock.getOffset();
        }
        Trace.beginSection("selectFrameForVsync(expectedPresentationTime=" + expectedPresentationTime + ")");
        // Copies the queue oldest-first so the scan works on a stable list while producers and
        // takeFrame keep running; synchronized excludes only other selectFrame calls.
        List<TextureFrame> snapshot = new ArrayList<>(queue);
        List<TextureFrame> dropped = new ArrayList<>();
        int lastLowerIndex = -1;
        TextureFrame selectedFrame = null;

        // @hint: 找到最接近当前pts的frame
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            // Scans newest to oldest and stops at the first pts at or before the target. E.g. pts
            // 10, 20, 30, 40 with target 32 selects 30 at index 2, drops 10 and 20 and leaves 40
            // queued; if every pts is later, nothing is selected or dropped.
            TextureFrame candidate = snapshot.get(i);
            if (candidate.ptsUs <= expectedPresentationTime) {
                lastLowerIndex = i;
                selectedFrame = candidate;
                break;
            }
        }
        // tips: 找到lastLowerIndex个需要被动丢弃的帧
        for (int i = 0; i < lastLowerIndex; i++) {
            dropped.add(snapshot.get(i));
        }

        // tips: 丢弃已经过期的frames
        if (selectedFrame != null) {
            // tips: 队列中找到与selectFrame对应的那一个，并且移除
            // Removed first: other threads only poll the head, so if it is already gone, so are
            // the older frames, and droppedFrames ends up empty.
            if (queue.remove(selectedFrame)) {
                size.decrementAndGet();
                takenCount.incrementAndGet();
                long latency = selectedFrame.getAgeUs();
                totalLatency.addAndGet(latency);
                latencySampleCount.incrementAndGet();
            } else {
                selectedFrame = null;
            }
            Iterator<TextureFrame> iterator = dropped.iterator();
            while (iterator.hasNext()) {
                TextureFrame next = iterator.next();
                // A frame no longer in the queue was taken by another consumer, so it leaves the
                // returned list and is not counted as dropped.
                if (!queue.remove(next)) {
                    iterator.remove();
                    continue;
                }
                size.decrementAndGet();
                // Dropped frames are removed and counted here but not marked released; the caller
                // receives them in droppedFrames.
                droppedCount.incrementAndGet();
            }
        }
        Trace.endSection();
        return new FrameSelection(selectedFrame, dropped, expectedPresentationTime);
    }

    /**
     * 帧选择结果
     */
    public static class FrameSelection {
        /**
         * 选中的帧(1个)
         */
        public final TextureFrame frame;
        /**
         * 跳过的帧列表
         */
        public final List<TextureFrame> droppedFrames;
        /**
         * 目标显示时间
         */
        public final long presentationTime;

        public FrameSelection(TextureFrame frame, List<TextureFrame> droppedFrames, long presentationTime) {
            this.frame = frame;
            this.droppedFrames = droppedFrames;
            this.presentationTime = presentationTime;
        }

        /**
         * 是否有可用帧
         */
        public boolean hasFrame() {
            return frame != null;
        }
    }

    /**
     * 对消费完毕的帧进行处理
     */
    public interface FrameConsumer {
        public void accept(TextureFrame frame);
    }
}
