/*
 * Holds two public int constants whose values are adjacent.
 */
package app.resources;

public final class ResourceIds {
    public static final int firstId = 2131099815;

    public static final int secondId = 2131099816;

}
