/*
 * Two fold states, each carrying a fixed integer value, 1 or 2.
 */
package weather3;

public enum FoldState {
    FOLDED(1),
    UNFOLD(2);
    public final int value;

    FoldState(int value) {
        this.value = value;
    }
}
