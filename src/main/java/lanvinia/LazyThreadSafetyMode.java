/*
 * Three thread-safety modes, one of which a caller passes to LazyKt.lazy along with the
 * initializer.
 */
package lanvinia;

public enum LazyThreadSafetyMode {
    SYNCHRONIZED,
    PUBLICATION,
    NONE
}
