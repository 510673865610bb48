/*
 * Four string resource id constants; being static final ints, callers inline their values at
 * compile time.
 */
package app.resourceids;

public final class StringIds {
    public static final int stringFirst = 2131820630;
    public static final int stringSecond = 2131820796;
    public static final int stringThird = 2131820797;
    public static final int stringFourth = 2131820798;
}
