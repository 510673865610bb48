/*
 * Declares resolving a key path at a given depth into an accumulator, and attaching typed value
 * callbacks to properties.
 */
package app.render3;

import value.ValueCallback;

import java.util.List;

public interface KeyPathResolver {

    void resolveKeyPath(KeyPath keyPath, int depth, List<KeyPath> accumulator,
                        KeyPath currentPartialKeyPath);

    <T> void addValueCallback(T property, ValueCallback<T> callback);
}
