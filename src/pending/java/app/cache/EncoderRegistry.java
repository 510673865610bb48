package app.cache;

import java.util.ArrayList;
import java.util.List;

import codec.ResourceEncoder;

/**
 * A registry that keeps track of the {@link ResourceEncoder}s that are available to encode
 * different kinds of data.
 */
public class EncoderRegistry {
    private final List<EncoderEntry<?>> entries = new ArrayList<>();

    public synchronized <Z> void append(Class<Z> resourceClass,
            ResourceEncoder<Z> encoder) {
        entries.add(new EncoderEntry<>(resourceClass, encoder));
    }

    /** Returns the first encoder for the given data class, or null if none is registered. */
    @SuppressWarnings("unchecked")
    public synchronized <Z> ResourceEncoder<Z> get(Class<Z> dataClass) {
        // First match wins, so prepend overrides earlier registrations. An entry for a supertype
        // also answers for its subclasses.
        for (EncoderEntry<?> entry : entries) {
            if (entry.matches(dataClass)) {
                return (ResourceEncoder<Z>) entry.encoder;
            }
        }

        return null;
    }

    public synchronized <Z> void prepend(Class<Z> dataClass, ResourceEncoder<Z>
            encoder) {
        entries.add(0, new EncoderEntry<>(dataClass, encoder));
    }

    private static final class EncoderEntry<T> {
        private final Class<T> dataClass;
        final ResourceEncoder<T> encoder;

        EncoderEntry(Class<T> dataClass, ResourceEncoder<T> encoder) {
            this.dataClass = dataClass;
            this.encoder = encoder;
        }

        boolean matches(Class<?> dataClass) {
            return this.dataClass.isAssignableFrom(dataClass);
        }
    }
}
