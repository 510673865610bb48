/*
 * Holds one named integer constant for other code to reference.
 */
package app.resid;

public final class ColorIds {
    public static final int drawableId = 0x7f0f0000;
}
