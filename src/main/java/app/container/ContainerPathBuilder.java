/*
 * Turns a zero-based item index into a one-based indexed path string; index 0 yields
 * "Container:Directory[1]/Container:Item".
 */
package app.container;

public final class ContainerPathBuilder {
    public static final ContainerPathBuilder INSTANCE = new ContainerPathBuilder();

    public static String getItemPath(int itemIndex) {
        StringBuffer sb = new StringBuffer();
        sb.append("Container:Directory")
                .append("[").append(itemIndex + 1).append("]")
                .append("/Container:Item");
        return sb.toString();
    }

    private ContainerPathBuilder() {
    }
}
