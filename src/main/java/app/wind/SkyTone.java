/*
 * Sky tone presets, each holding a top and a bottom gradient color in 0..255. CloudyEffect blends
 * two presets and uses their ordinals as indices into its background table.
 */
package app.wind;

import app.graphics.math.Vector3;

/**
 * The constant order is fixed: CloudyEffect treats ordinal 1 as NOON and 5 as NIGHT.
 */
public enum SkyTone {
    MORNING(new Vector3(255, 250, 250), new Vector3(192, 185, 173)),
    NOON(new Vector3(255, 255, 255), new Vector3(180, 200, 240)),
    NIGHTFALL0(new Vector3(250, 250, 250), new Vector3(196, 152, 140)),
    NIGHTFALL1(new Vector3(255, 221, 209), new Vector3(132, 145, 170)),
    NIGHTFALL2(new Vector3(240, 230, 200), new Vector3(250, 240, 230)),
    NIGHT(new Vector3(124, 124, 130), new Vector3(45, 45, 58));

    public Vector3 topColor;
    public Vector3 bottomColor;

    SkyTone(Vector3 topColor, Vector3 bottomColor) {
        this.topColor = topColor;
        this.bottomColor = bottomColor;
    }
}
