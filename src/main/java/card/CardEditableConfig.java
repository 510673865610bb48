/*
 * Single shared instance, with a private constructor, that supplies the fixed "card_editable" key
 * string.
 */
package card;

public final class CardEditableConfig {

    public static final CardEditableConfig instance = new CardEditableConfig();
    private static String editableKey = "card_editable";

    public final String getEditableKey() {
        return editableKey;
    }

    private CardEditableConfig() {
    }
}
