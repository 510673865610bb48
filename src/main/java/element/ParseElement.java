package element;

import formula.Expression2;

/**
 * An element parsed from a theme script and kept by name in the engine's element table.
 */
public interface ParseElement {

    Expression2.TermListener getCallback();

    void handleAction(String action);

    void onTextChanged(String value);

    void onTextChangedDone(String value);
}
