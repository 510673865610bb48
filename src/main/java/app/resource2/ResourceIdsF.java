/*
 * Holds a single int constant and has no other members or behavior.
 */
package app.resource2;

public final class ResourceIdsF {
    public static final int first = 0x7f100002;
}
