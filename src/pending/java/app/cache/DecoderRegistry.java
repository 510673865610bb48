package app.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import codec.ResourceDecoder;

/**
 * A registry that keeps track of the {@link ResourceDecoder}s that are available to decode
 * different kinds of data.
 */
public class DecoderRegistry {

    private final List<String> keys = new ArrayList<>();

    private final Map<String, List<DecoderEntry<?, ?>>> entriesByKey = new HashMap<>();

    /**
     * A decoder together with the data and resource classes it handles.
     */
    private static class DecoderEntry<T, R> {
        private final Class<T> dataClass;

        final Class<R> resourceClass;

        final ResourceDecoder<T, R> decoder;

        public DecoderEntry(Class<T> dataClass, Class<R> resourceClass, ResourceDecoder<T, R>
                decoder) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.decoder = decoder;
        }

        /**
         * Entry data class must be a supertype of the requested one, and the requested resource
         * class a supertype of the entry's. An (InputStream, String) entry matches
         * (FileInputStream, Object) but not (Object, String).
         */
        public boolean matches(Class<?> dataClass, Class<?> resourceClass) {
            return this.dataClass.isAssignableFrom(dataClass)
                    && resourceClass.isAssignableFrom(this.resourceClass);
        }
    }

    /**
     * Keys are added on first use to the end of the order, so buckets registered later rank after
     * earlier ones unless setKeyOrder says otherwise.
     */
    private synchronized List<DecoderEntry<?, ?>> getOrCreateEntries(String key) {
        if (!keys.contains(key)) {
            keys.add(key);
        }
        List<DecoderEntry<?, ?>> entries = entriesByKey.get(key);
        if (entries == null) {
            entries = new ArrayList<>();
            entriesByKey.put(key, entries);
        }
        return entries;
    }

    public synchronized <T, R> void register(String key, ResourceDecoder<T,
            R> decoder,
                                             Class<T> dataClass, Class<R> resourceClass) {
        getOrCreateEntries(key).add(new DecoderEntry<T, R>(dataClass, resourceClass, decoder));
    }

    /**
     * Returns all {@link ResourceDecoder}s that handle the given data and resource classes in
     * the order of their keys.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T, R> List<ResourceDecoder<T, R>> getDecoders(Class<T>
                                                                                     dataClass, Class<R> resourceClass) {
        List<ResourceDecoder<T, R>> result = new ArrayList<>();
        for (String key : keys) {
            List<DecoderEntry<?, ?>> entries = entriesByKey.get(key);
            // setKeyOrder can list keys that never got a bucket; skip them.
            if (entries == null) {
                continue;
            }
            for (DecoderEntry<?, ?> entry : entries) {
                if (entry.matches(dataClass, resourceClass)) {
                    result.add((ResourceDecoder<T, R>) entry.decoder);
                }
            }
        }
        return result;
    }

    /**
     * Returns the distinct resource classes of all decoders that handle the given data and
     * resource classes, in the order of their keys.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T, R> List<Class<R>> getResourceClasses(Class<T> dataClass,
                                                                 Class<R> resourceClass) {
        List<Class<R>> result = new ArrayList<>();
        for (String key : keys) {
            List<DecoderEntry<?, ?>> entries = entriesByKey.get(key);
            if (entries == null) {
                continue;
            }
            for (DecoderEntry<?, ?> entry : entries) {
                if (entry.matches(dataClass, resourceClass)
                        && !result.contains(entry.resourceClass)) {
                    result.add((Class<R>) entry.resourceClass);
                }
            }
        }
        return result;
    }

    /**
     * Similar to {@link #register(String, ResourceDecoder, Class, Class)} but inserts this
     * {@link ResourceDecoder} at the front of the decoders list.
     *
     * @param key The bucket to add this {@link ResourceDecoder} to.
     */
    public synchronized <T, R> void registerFirst(String key,
                                                  ResourceDecoder<T, R> decoder, Class<T> dataClass,
                                                  Class<R> resourceClass) {
        // This puts the decoder first only within its own bucket; buckets ordered earlier still
        // come before it.
        getOrCreateEntries(key)
                .add(
                        0,
                        new DecoderEntry<T, R>(dataClass, resourceClass, decoder));
    }

    /**
     * Sets the bucket order to use when selecting {@link ResourceDecoder}s.
     *
     * <p>Any previously known keys that are not in the given list are appended after it in
     * their previous order.
     */
    public synchronized void setKeyOrder(List<String> keys) {
        List<String> previousKeys = new ArrayList<>(this.keys);
        this.keys.clear();
        for (String key : keys) {
            this.keys.add(key);
        }
        for (String previousKey : previousKeys) {
            // Duplicates in the given list are kept as given; only old keys missing from it are
            // appended.
            if (!keys.contains(previousKey)) {
                this.keys.add(previousKey);
            }
        }
    }
}
