/*
 * Process-wide holder of animation compositions keyed by string, backed by one MemoryCache
 * constructed with 20; getInstance returns the same object each time.
 */
package app.render3;

import cache.MemoryCache;
import com.oplus.anim.AnimationComposition;

public class CompositionCache {
    private static final CompositionCache instance = new CompositionCache();

    private final MemoryCache<String, AnimationComposition> cache = new MemoryCache<>(20);

    CompositionCache() {
    }

    public static CompositionCache getInstance() {
        return instance;
    }

    public AnimationComposition getComposition(String cacheKey) {
        // Null keys are never looked up or stored: get returns null and put does nothing.
        if (cacheKey == null) {
            return null;
        }
        return cache.get(cacheKey);
    }

    public void putComposition(String cacheKey, AnimationComposition composition) {
        if (cacheKey == null) {
            return;
        }
        cache.put(cacheKey, composition);
    }

}
