/*
 * Three rain intensities, each holding a fixed number from 1 for LIGHT to 3 for HEAVY.
 */
package weather2;

/**
 * @see RainEffect2
 */
public enum RainLevel {
    LIGHT(1),
    MIDDLE(2),
    HEAVY(3);

    public final int value;

    RainLevel(int value) {
        this.value = value;
    }
}
