package app.ids2;

/**
 * Resource ids.
 */
public final class ResourceIds {
    /**
     * first resource id
     */
    public static final int firstResourceId = 2131099815;

    /**
     * second resource id
     */
    public static final int secondResourceId = 2131099816;
}
