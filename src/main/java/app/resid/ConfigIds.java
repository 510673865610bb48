/*
 * Holds one named integer constant for other code to reference.
 */
package app.resid;

public final class ConfigIds {
    public static final int layoutId = 0x7f04029c;
}
