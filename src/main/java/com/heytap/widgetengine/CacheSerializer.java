package com.heytap.widgetengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Format is "key:timestamp#duration;" for each entry, for example "7:5000#60000;".
 */
public class CacheSerializer {
    /**
     * Null or empty input gives "". Null values are skipped, and entry order follows map
     * iteration.
     */
    public static String serialize(ConcurrentHashMap<Integer, CacheEntry> cacheEntries) {
        if (cacheEntries == null || cacheEntries.isEmpty())
            return "";
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Integer, CacheEntry> e : cacheEntries.entrySet()) {
            if (e != null) {
                int k = e.getKey();
                CacheEntry v = e.getValue();
                if (v != null) {
                    builder.append(k).append(":");
                    v.appendTo(builder);
                    builder.append(";");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Merges into the given map without clearing it, and a later duplicate key overwrites an
     * earlier one. Malformed segments are skipped silently.
     */
    public static void deserialize(ConcurrentHashMap<Integer, CacheEntry> cacheEntries, String json) {
        if (cacheEntries == null || json == null || json.length() < 1)
            return;
        String[] parts = json.split(";");
        if (parts.length <= 0)
            return;
        for (String p : parts) {
            if (p != null) {
                String[] kv = p.split(":");
                // Segments with no colon are dropped, and any text after a second colon is
                // ignored.
                if (kv.length > 1) {
                    // The entry is parsed before the key, so an unparsable key throws away a valid
                    // entry.
                    CacheEntry entry = CacheEntry.parse(kv[1]);
                    if (entry != null) {
                        try {
                            int k = Integer.parseInt(kv[0]);
                            cacheEntries.put(k, entry);
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }
    }

    public static class CacheEntry {
        public final long timestamp;
        public final long durationMillis;

        public CacheEntry(long ts, long duration) {
            timestamp = ts;
            durationMillis = duration;
        }

        /**
         * Needs at least two '#' parts. Non-numeric or out-of-range values return null.
         */
        public static CacheEntry parse(String content) {
            if (content != null) {
                String[] parts = content.split("#");
                if (parts.length > 1) {
                    try {
                        return new CacheEntry(Long.parseLong(parts[0]), Long.parseLong(parts[1]));
                    } catch (Exception ignored) {
                        return null;
                    }
                }
            }
            return null;
        }

        /**
         * Strictly greater: with ts 5000 and duration 60000, the entry is still valid at 65000 and
         * expired at 65001.
         */
        public boolean isExpired() {
            return (System.currentTimeMillis() - timestamp) > durationMillis;
        }

        public void appendTo(StringBuilder builder) {
            if (builder != null) {
                builder.append(timestamp).append("#").append(durationMillis);
            }
        }
    }
}
