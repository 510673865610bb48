/*
 * Builds a Pair from two values, keeping their order as first and second.
 */
package lanvinia;

public final class TuplesKt {
    public static final <A, B> Pair<A, B> to(A first, B second) {
        return new Pair<>(first, second);
    }
}
