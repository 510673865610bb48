package weather3;

/** How strong a weather effect is, for example the wind level. */
public enum EffectDensity {
    LIGHT, MIDDLE, HEAVY
}
