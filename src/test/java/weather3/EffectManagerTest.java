/*
 * Plain JUnit, with no Robolectric. Two TimeInfo values that differ only in their last argument
 * give the states used as day and night. resolveEffectId gives -1 for types 3, 99 and -3.
 */
package weather3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EffectManagerTest {

    @Test
    public void picksTheDayOrNightEffectOfAWeatherTypeAndNoneForAnUnknownType() {
        int day = EffectUtils.getTimeOfDayState(new TimeInfo(360, 1080, 720));
        int night = EffectUtils.getTimeOfDayState(new TimeInfo(360, 1080, 1320));
        // Type 7 is moderate rain: id 1 by day, 33 at night; type 3 has no effect.
        assertEquals(1, EffectManager.resolveEffectId(7, day));
        assertEquals(33, EffectManager.resolveEffectId(7, night));
        assertEquals(-1, EffectManager.resolveEffectId(3, day));
        assertEquals(-1, EffectManager.resolveEffectId(99, day));
        assertEquals(-1, EffectManager.resolveEffectId(-3, night));
    }
}
