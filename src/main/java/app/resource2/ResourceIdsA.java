/*
 * Holds two int constants and has no other members or behavior.
 */
package app.resource2;

public final class ResourceIdsA {
    public static final int first = 0x7f030003;

    public static final int second = 0x7f03000d;
}
