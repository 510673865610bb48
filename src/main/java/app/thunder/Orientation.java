package app.thunder;

/**
 * Six bolt placements; ThunderController picks one by ordinal.
 */
public enum Orientation {
    LeftVertical,
    RightVertical,
    LeftHorizontal,
    RightHorizontal,
    TopLeftHorizontal,
    TopRightHorizontal
}
