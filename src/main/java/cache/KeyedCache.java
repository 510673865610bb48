/*
 * Contract for a cache holding values of one type under int keys, with flush, eviction and
 * snapshot access.
 */
package cache;

import java.util.List;
import java.util.Map;

public interface KeyedCache<T> {
    void put(final int resId, final T cacheObject);

    void flush();

    boolean contains(int resId);

    void evictPages(List<Integer> resIds);

    Map<Integer, T> snapshot();

    T get(final int resId);
}
