/*
 * A mutable pair of same-typed values with value-based equality and hashing, which can be refilled
 * in place through set.
 */
package app.render3;

import androidx.core.util.Pair;

public class Pair2<T> {
    T first;
    T second;

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean objectsEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public void set(T first, T second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair2)) {
            return false;
        }
        Pair2<?> p = (Pair2<?>) o;
        return objectsEqual(p.first, first) && objectsEqual(p.second, second);
    }

    @Override
    public int hashCode() {
        // XOR of the two hashes, with null counted as 0, so (a, b) and (b, a) share a hash code.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
