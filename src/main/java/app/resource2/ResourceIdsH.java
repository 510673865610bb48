/*
 * Holds four int constants and has no other members or behavior.
 */
package app.resource2;

public final class ResourceIdsH {
    public static final int first = 0x7f120190;

    public static final int second = 0x7f120191;

    public static final int third = 0x7f1201e5;

    public static final int fourth = 0x7f12043c;
}
