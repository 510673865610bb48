/*
 * Holds three int constants and has no other members or behavior.
 */
package app.resource2;

public final class ResourceIdsB {
    public static final int first = 0x7f04021d;

    public static final int second = 0x7f04029b;

    public static final int third = 0x7f04037d;
}
