package lunar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class LunarDateLookupTest {
    private fun on(year: Int, month: Int, day: Int) =
        LunarDateLookup.findLunarDate("date = ?", arrayOf(GregorianCalendar(year, month - 1, day, 12, 0).timeInMillis.toString()))!!

    /** Lunar new year 2024 (10 Feb): 正月初一 of 甲辰, year of the dragon, and New Year's Eve the day before. */
    @Test
    fun lunarNewYear2024() {
        val info = on(2024, 2, 10)
        assertEquals("正月初一", info.getMonthLunarName() + info.getDayLunarName())
        assertEquals("甲辰", info.getYearChineseEra())
        assertEquals("龙", info.getYearAnimalName())
        assertEquals("丙寅", info.getMonthChineseEra())
        assertEquals("除夕", LunarInfoProvider.getInstance(null).getLunarInfos(2024, 2, 9)[2])
    }

    /** Solar terms and day eras: 2000-01-01 is a 戊午 day; 2024-03-20 is the spring equinox, the 19th isn't. */
    @Test
    fun solarTermsAndDayEra() {
        assertEquals("戊午", on(2000, 1, 1).getDayChineseEra())
        assertEquals("春分", on(2024, 3, 20).getSolarTerm())
        assertFalse(on(2024, 3, 19).hasSolarTerm())
    }
}
