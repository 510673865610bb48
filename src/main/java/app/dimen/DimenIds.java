/*
 * Holds one named integer constant for other code to reference.
 */
package app.dimen;

public final class DimenIds {
    public static final int marginId = 0x7f12061e;
}
