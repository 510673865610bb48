/*
 * Hail variants; HailRenderer chooses its config by this type.
 */
package hail;

/**
 * 冰雹效果
 */
public enum HailType {
    Hail(1),
    HailWithThunder(2);

    public final int value;

    HailType(int value) {
        this.value = value;
    }
}
