package widget.fullscreen;

/**
 * Generic variable names.
 */
public abstract class VariableNames<T> {
    /**
     * Convert a variable name to a full name.
     * <p>
     * The name has two parts, it can be 'value' which has no part, or the
     * name is 'Data.value' which part1 is the 'Data', values is the
     * part2.
     *
     * @param name A variable name.
     * @param keep If keep the '.'.
     * @return Full name.
     */
    public static String toFullName(VariableName name, boolean keep) {
        if (name != null) {
            return joinName(name.getScope(), name.getKey(), keep);
        }
        // A null name yields an empty string, never null.
        return "";
    }

    /**
     * Join a variable name.
     *
     * @param part1 The first part of the variable name, it can be null.
     * @param part2 The second part of the variable name, it can be null.
     * @param keep If keep the '.'.
     * @return Joined name.
     */
    public static String joinName(String part1, String part2, boolean keep) {
        // Dots in part1 are always turned into underscores, while keep only protects part2. For
        // example, ("a.b", "c.d", false) gives "a_b.c_d" and ("a.b", "c.d", true) gives "a_b.c.d".
        String name;
        if (part1 == null) {
            if (part2 == null) {
                name = "";
            } else {
                // No sub name.
                // If the part2 has '.', replace to '_'.
                if (part2.contains(".") && !keep) {
                    name = part2.replace(".", "_");
                } else {
                    name = part2;
                }
            }
        } else if (part2 == null) {
            if (part1.contains(".")) {
                part1 = part1.replace(".", "_");
            }
            name = part1;
        } else {
            if (part1.contains(".")) {
                part1 = part1.replace(".", "_");
            }
            if (part2.contains(".") && !keep) {
                part2 = part2.replace(".", "_");
            }
            // Exactly one dot separates the two parts, so the first dot marks the split.
            name = part1 + "." + part2;
        }
        return name;
    }

}
