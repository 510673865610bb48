/*
 * Generic two-argument function that returns a result of type R.
 */
package app.loader;

public interface BinaryFunction<T, U, R> {

    R apply(T t, U u);
}
