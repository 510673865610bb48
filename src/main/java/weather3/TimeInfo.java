/*
 * Holds sunrise, sunset and current time as minute values. From them it derives whether the span
 * is a day and how far the current time is into a 120-minute window after sunrise or before
 * sunset. Equality and hash code cover all three fields.
 */
package weather3;

public class TimeInfo implements Cloneable {

    private int mCurrentTime;

    private int mSunriseTime;

    private int mSunsetTime;

    /**
     * Inclusive on both ends; an empty or reversed range never matches.
     */
    private boolean isWithin(int begin, int end, int value) {
        if (begin >= end) {
            return false;
        } else {
            return value >= begin && value <= end;
        }
    }
    public TimeInfo(){}
    public TimeInfo(int sunrise, int sunset, int currentTimeInMinute) {
        mSunriseTime = sunrise;
        mSunsetTime = sunset;
        mCurrentTime = currentTimeInMinute;
    }

    @Override
    public TimeInfo clone() {
        TimeInfo clonedInfo = null;
        try {
            clonedInfo = (TimeInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Falls back to an all-default instance rather than a copy.
            clonedInfo = new TimeInfo();
            EffectLog.logError("TimeInfo", e.getMessage());
        }
        return clonedInfo;
    }

    public int getCurrentTime() {
        return mCurrentTime;
    }

    /**
     * Both windows rise from 0 to 1. With sunrise 360 and current 420, the result is 60/120 = 0.5;
     * with sunset 1080 and current 1020, it is 1 - 60/120 = 0.5. Non-day spans and times outside
     * both windows give 0, and if the windows overlap the sunrise window is checked first.
     */
    public float getTransitionProgress() {
        if (!isDay()) {
            return 0.0F;
        }
        if (isWithin(mSunriseTime, mSunriseTime + TIME_TRANSITION_DURATION_MINUTES, mCurrentTime)) {
            return (float) (mCurrentTime - mSunriseTime) / TIME_TRANSITION_DURATION_MINUTES;
        }
        if (isWithin(mSunsetTime - TIME_TRANSITION_DURATION_MINUTES, mSunsetTime, mCurrentTime)) {
            return 1.0F - (float) (mSunsetTime - mCurrentTime) / TIME_TRANSITION_DURATION_MINUTES;
        }
        return 0.0F;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TimeInfo)) {
            return false;
        }
        TimeInfo info = (TimeInfo) o;
        return mCurrentTime == info.mCurrentTime && mSunsetTime == info.mSunsetTime
                && mSunriseTime == info.mSunriseTime;
    }

    @Override
    public int hashCode() {
        int result = mCurrentTime;
        result = 31 * result + mSunsetTime;
        result = 31 * result + mSunriseTime;
        return result;
    }

    // 获取mSunriseTime参数
    public int getSunriseTime() {
        return mSunriseTime;
    }

    // 获取mSunsetTime参数
    public int getSunsetTime() {
        return mSunsetTime;
    }

    /**
     * A sunset at or before sunrise, as when the span crosses midnight, counts as not a day
     * because no wrap-around is applied.
     */
    public boolean isDay() {
        return mSunsetTime > mSunriseTime;
    }

    public boolean isInSunrise() {
        return isWithin(mSunriseTime, mSunriseTime + TIME_TRANSITION_DURATION_MINUTES, mCurrentTime);
    }

    public boolean isInSunset() {
        return isWithin(mSunsetTime - TIME_TRANSITION_DURATION_MINUTES, mSunsetTime, mCurrentTime);
    }

    public void setCurrentTime(int timeInMinute) {
        mCurrentTime = timeInMinute;
    }

    public void setSunriseTime(int timeInMinute) {
        mSunriseTime = timeInMinute;
    }

    public void setSunsetTime(int timeInMinute) {
        mSunsetTime = timeInMinute;
    }

    public String toString() {
        StringBuilder displayBuilder = new StringBuilder();
        displayBuilder.append("mCurrentTime " + mCurrentTime);
        displayBuilder.append(" mSunriseTime " + mSunriseTime);
        displayBuilder.append(" mSunsetTime " + mSunsetTime);
        return displayBuilder.toString();
    }

    private static final int TIME_TRANSITION_DURATION_MINUTES = 120;
}
