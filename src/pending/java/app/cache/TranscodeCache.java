/*
 * Caches load paths keyed by a triple of data, resource and transcode classes. Lookups reuse one
 * pooled key object instead of building a key per call, while stores always build a new key. A
 * null path is stored as a shared placeholder that isEmptyLoadPath recognises, which keeps a
 * recorded absence apart from a missing entry.
 */
package app.cache;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import collection.LookupMap;

import image.transcode.DateInput;

import key.AppException;

import load.EngineContext;
import load.LoadPath;

public class TranscodeCache {
    private static final LoadPath<?, ?, ?> emptyLoadPath;

    // Placeholder stored for class combinations that have no real load path.
    static {
        Class obj = Object.class;
        List emptyList = Collections.emptyList();
        DateInput dataCase = new DateInput();
        EngineContext engineContext = new EngineContext(obj, obj, obj, emptyList, dataCase, null);
        emptyLoadPath = new LoadPath(obj, obj, obj, Collections.singletonList(engineContext), null);
    }
    private final LookupMap<AppException, LoadPath<?, ?, ?>> loadPaths = new
            LookupMap<AppException, LoadPath<?, ?, ?>>();
    private final AtomicReference<AppException> cachedKey = new AtomicReference<AppException>();

    private AppException acquireKey(Class<?> dataClass, Class<?> resourceClass, Class<?>
            transcodeClass) {
        // getAndSet(null) hands the pooled key to one thread only; a concurrent caller finds null
        // and builds its own, so two threads never rewrite the same key.
        AppException key = cachedKey.getAndSet(null);
        if (key == null) {
            key = new AppException();
        }
        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> get(Class<Data>
                                                                                      dataClass, Class<TResource> resourceClass, Class<Transcode>
                                                                                      transcodeClass) {
        AppException key = acquireKey(dataClass, resourceClass, transcodeClass);
        LoadPath<Data, TResource, Transcode> result;
        synchronized (loadPaths) {
            result = (LoadPath<Data, TResource, Transcode>) loadPaths.get(key);
        }
        // Returns the key to the pool; it was never stored in the map, so rewriting it on the next
        // lookup is harmless.
        cachedKey.set(key);
        return result;
    }

    public boolean isEmptyLoadPath(LoadPath<?, ?, ?> path) {
        return emptyLoadPath.equals(path);
    }

    public void put(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass, LoadPath<?, ?, ?>
            path) {
        synchronized (loadPaths) {
            // A fresh key is required because the pooled key is rewritten by later lookups, which
            // would corrupt a stored entry.
            loadPaths.put(new AppException(dataClass, resourceClass, transcodeClass), path == null ?
                    emptyLoadPath : path);
        }
    }

}
