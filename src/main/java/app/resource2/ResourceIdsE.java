/*
 * Holds two int constants and has no other members or behavior.
 */
package app.resource2;

public final class ResourceIdsE {
    public static final int first = 0x7f0c0045;

    public static final int second = 0x7f0c00a7;
}
