/*
 * Holds three fixed integer identifiers as public constants for other code to use.
 */
package app.ids;

public final class ResourceIds {
    public static final int firstId = 2131296581;
    public static final int secondId = 2131296946;
    public static final int thirdId = 2131297106;
}
