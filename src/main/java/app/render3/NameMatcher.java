/*
 * Compares a stored name with a candidate, ignoring case, and carries the ascent and descent
 * values given at construction.
 */
package app.render3;

import text.StringUtils;

public class NameMatcher {
    private final String name;
    public final float descent;
    public final float ascent;

    public NameMatcher(String name, float ascent, float descent) {
        this.name = name;
        this.descent = descent;
        this.ascent = ascent;
    }

    /**
     * Only the stored name's trailing carriage return is dropped, not the argument's: stored
     * "Bold\r" matches "bold", but stored "Bold" does not match "bold\r".
     */
    public boolean matchesName(String name) {
        if (this.name.equalsIgnoreCase(name)) {
            return true;
        }
        // A trailing carriage return is ignored when matching.
        if (StringUtils.endsWith(this.name, "\r")) {
            String srcNoCR = this.name.substring(0, this.name.length() - 1);
            return srcNoCR.equalsIgnoreCase(name);
        }
        return false;
    }
}
