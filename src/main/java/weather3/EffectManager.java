/*
 * Turns a weather type and a time-of-day mode into an internal effect id, builds the matching
 * WeatherEffect and keeps it until a later request differs. getEffect resolves the id with
 * resolveEffectId and compares it, the stored size and the AdditionInfo against the held effect.
 * Only when something differs does it dispose the old effect and call createEffect. resize must
 * run before getEffect because width and height feed every constructor. As the effect's finish
 * listener, the manager drops the effect in onDisappear, while clear also forgets the last id so
 * the next request rebuilds.
 */
package weather3;

import com.oplus.weathereffect.AdditionInfo;
import app.effect.thunder.ThunderShowerEffect;
import app.effect.thunder.ThunderShowerHailEffect;
import app.sky.SkyPhase;
import app.sky.SunnyEggEffect;
import app.sky.SunnyNightEffect;
import app.thunder.ThunderEffect;
import app.weather.overcast.OvercastDayEffect;
import app.weather.overcast.OvercastEffect;
import app.weather2.BreezeEffect;
import app.wind.CloudyEffect;
import hail.HailEffect;
import pelnefen.PelneFenEffect;
import util.Disposer;
import weather.FogDaytimeEffect;
import weather.FogNightEffect;
import weather.frost.FrostEffect;
import weather.haze.HazeEffect;
import weather.aurora.AuroraEffect;
import weather.snow.PrecipitationType;
import weather.snow.SnowEffect;
import weather2.RainEffect;
import weather2.RainLevel;

public class EffectManager implements WeatherEffect.FinishListener {
    /**
     * Indexed by the clamped effect type (0 to 20), so its length must match colorPalettes in
     * EffectPalettes, whose length bounds the clamp. Entries of -1 have no case in createEffect
     * and yield a null effect. For example, type 6 gives id 0, a light RainEffect.
     */
    private static final int[] dayEffectTable = {
            -1, -1,
            10, // 3
            -1,
            22, // 5
            20, // 6
            0, // 7
            1, // 8
            2, // 9
            9, // 10
            3, // 11
            4, // 12
            5, // 13
            24, // 14
            8, // 15
            6, // 16
            7, // 17
            11, // 18
            14, // 19
            12, // 20
            13,// 21
    };

    /**
     * Same indexing as the table above, and each id here builds the same effect class as its
     * counterpart there; for example, 32 and 0 both give a light RainEffect.
     */
    private static final int[] nightEffectTable = {
            -1, -1,
            29, // 3
            -1,
            23, // 5
            21, // 6
            32, // 7
            33, // 8
            34, // 9
            38, // 10
            35, // 11
            36, // 12
            37, // 13
            25, // 14
            28, // 15
            26, // 16
            27, // 17
            40, // 18
            39, // 19
            30, // 20
            31,// 21
    };

    /**
     * Used only for type 1 and indexed by the mode's low byte clamped to 0–4: mode 259 (0x103)
     * gives 18, a SunnyNightEffect, and 260 gives 19, the dark-mode SunnyEggEffect.
     */
    private static final int[] darkModeEffectIds = {
            15, 16, 17, 18, 19
    };

    private int effectType = 0;

    private int width;

    private int height;

    private int period = 0;

    /**
     * Copy of the AdditionInfo the held effect was built with. A clone is kept so that later
     * changes made by the caller show up as a difference.
     */
    private AdditionInfo additionInfo = new AdditionInfo();

    private WeatherEffect effect;

    /**
     * Id of the last built effect, or -1 before the first build and after clear.
     */
    private int currentEffectType = -1;

    /**
     * Static, so disabling it turns off effects for every manager instance.
     */
    private static boolean enabled = true;

    private boolean forceRefresh = false;

    private WeatherEffect createEffect(WeatherEffectHost model, AdditionInfo additionInfo, int id) {
        EffectLog.logDebugTag("EffectHelper",
                "switchEffect: type: " + effect + ", period: " + period + ", width: " + width + ", height: " + height);
        // Disposes the field, not the local declared below; the caller then overwrites the field
        // with the returned value.
        Disposer.dispose(effect);
        WeatherEffect effect = null;
        // Any id without a case, including -1, leaves the result null.
        switch (id) {
            case 0:
            case 32:
                effect = new RainEffect(model, width, height, period, RainLevel.LIGHT, additionInfo);
                break;
            case 1:
            case 33:
                effect = new RainEffect(model, width, height, period, RainLevel.MIDDLE, additionInfo);
                break;
            case 2:
            case 34:
                effect = new RainEffect(model, width, height, period, RainLevel.HEAVY, additionInfo);
                break;
            case 3:
            case 35:
                effect = new SnowEffect(model, width, height, period, PrecipitationType.LIGHT, additionInfo);
                break;
            case 4:
            case 36:
                effect = new SnowEffect(model, width, height, period, PrecipitationType.MIDDLE, additionInfo);
                break;
            case 5:
            case 37:
                effect = new SnowEffect(model, width, height, period, PrecipitationType.HEAVY, additionInfo);
                break;
            case 6:
            case 26:
                effect = new HazeEffect(model, width, height, period, additionInfo);
                break;
            case 7:
            case 27:
                effect = new ThunderEffect(model, width, height, period, additionInfo);
                break;
            case 8:
            case 28:
                effect = new PelneFenEffect(model, width, height, period, additionInfo);
                break;
            case 9:
            case 38:
                effect = new ThunderShowerEffect(model, width, height, period, additionInfo);
                break;
            case 10:
            case 29:
                effect = new HailEffect(model, width, height, period, additionInfo);
                break;
            case 11:
            case 40:
                effect = new AuroraEffect(model, width, height, period, additionInfo);
                break;
            case 12:
            case 30:
                effect = new BreezeEffect(model, width, height, period, additionInfo);
                break;
            case 13:
            case 31:
                effect = new FrostEffect(model, width, height, period);
                break;
            case 14:
            case 39:
                effect = new ThunderShowerHailEffect(model, width, height, period, additionInfo);
                break;
            case 15:
            case 16:
            case 17:
                effect = new SunnyEggEffect(model, width, height, null, additionInfo);
                break;
            case 18:
                effect = new SunnyNightEffect(model, width, height, additionInfo);
                break;
            case 19:
                effect = new SunnyEggEffect(model, width, height, SkyPhase.DARKMODE, additionInfo);
                break;
            case 20:
                effect = new OvercastDayEffect(model, width, height, additionInfo);
                break;
            case 21:
                effect = new OvercastEffect(model, width, height, additionInfo);
                break;
            case 22:
                effect = new CloudyEffect(model, width, height, true, additionInfo);
                break;
            case 23:
                effect = new CloudyEffect(model, width, height, false, additionInfo);
                break;
            case 24:
                effect = new FogDaytimeEffect(model, width, height, additionInfo);
                break;
            case 25:
                effect = new FogNightEffect(model, width, height, additionInfo);
                break;
        }
        return effect;
    }

    public static int resolveEffectId(int effectType, int timeOfDay) {
        if (!enabled) {
            return -1;
        }
        if (effectType == 1) {
            // Skips the tables entirely. timeOfDay is reduced to its low byte, and any value
            // outside 0–4 falls back to index 0, id 15.
            return darkModeEffectIds[EffectUtils.clampSubType(timeOfDay)];
        }
        // Out-of-range types are clamped to 0, whose entry is -1, so an unknown type resolves to
        // no effect.
        int sanitizedId = EffectPalettes.clampPaletteIndex(effectType);
        boolean isNight = EffectUtils.isNightMode(timeOfDay);
        // isNightMode is true when bits 8–15 of timeOfDay are zero, so modes 0, 1 and 2 read
        // dayEffectTable here, while 259 and 260 read nightEffectTable.
        return isNight ? dayEffectTable[sanitizedId] : nightEffectTable[sanitizedId];
    }

    public static void setEnabled(boolean enabled) {
        EffectManager.enabled = enabled;
    }

    @Override
    public void onDisappear() {
        EffectLog.logDebugTag("EffectHelper", "onWeatherEffectDisappear.");
        // Detaching the listener first means the disposed effect no longer refers back to this
        // manager. currentEffectType is kept, so a later getEffect with the same id returns null
        // unless a refresh was requested and particle scale is at most 0.5.
        if (effect != null) {
            effect.setFinishListener(null);
        }
        Disposer.dispose(effect);
        effect = null;
    }

    public void clear() {
        EffectLog.logDebugTag("EffectHelper", "EffectManager clear.");
        if (effect != null) {
            effect.setFinishListener(null);
        }
        Disposer.dispose(effect);
        effect = null;
        // Resetting the id makes the next getEffect build anew, even for the same id.
        currentEffectType = -1;
    }

    /**
     * Only stores the size. A held effect is rebuilt on the next getEffect because its own width
     * or height then differs.
     */
    public void resize(int width, int height) {
        EffectLog.logDebugTag("EffectHelper", "resize(): width = " + width + ", height = " + height);
        this.width = width;
        this.height = height;
    }

    public void requestRefresh() {
        forceRefresh = true;
    }

    public WeatherEffect getEffect(WeatherEffectHost model, AdditionInfo additionInfo, int effectType, int timeOfDay) {
        if (!enabled) {
            return null;
        }
        if (model == null || model.getContext() == null) {
            return null;
        }
        this.effectType = effectType;
        this.period = timeOfDay;
        int actualEffectId = resolveEffectId(effectType, timeOfDay);
        // The sunny effects need the host's spring system. Without it, id 22 (the daytime
        // CloudyEffect) is used instead and stored as the current id.
        if (effectType == 1 && model.getSpringSystem() == null) {
            EffectLog.logWarn("EffectHelper", "Must call setSpringSystem() before use SunnyEffect, will switch to CloudyEffect");
            actualEffectId = 22;
        }
        if (effect != null) {
            // A pending refresh request is dropped whenever an effect is held; reuse then depends
            // only on id, size and AdditionInfo.
            forceRefresh = false;
            boolean needRefresh = actualEffectId != currentEffectType
                    || width != effect.getWidth()
                    || height != effect.getHeight()
                    || !this.additionInfo.equals(additionInfo);
            if (!needRefresh) {
                return effect;
            }
        } else {
            // With no effect held, the same id means the previous effect was dropped through
            // onDisappear. It is rebuilt only if requestRefresh was called and the host's particle
            // scale is 0.5 or less.
            if (actualEffectId == currentEffectType && !(forceRefresh && model.getParticleScale() <= 0.5f)) {
                EffectLog.logDebugTag("EffectHelper", "effect is null");
                return null;
            }
            forceRefresh = false;
        }
        this.currentEffectType = actualEffectId;
        effect = createEffect(model, additionInfo, actualEffectId);
        // Cloned after building so the stored copy matches what the new effect received;
        // additionInfo must not be null here.
        this.additionInfo = additionInfo.clone();
        if (effect != null) {
            // Registration lets onDisappear drop this effect, and it happens only for a non-null
            // effect.
            effect.setFinishListener(this);
        }
        return effect;
    }
}
