// Stand-in for the maker's weather effect SDK (com.oplus.weathereffect.AdditionInfo): the extra weather
// values (wind, time of day, PM value, sunrise/sunset kinds) handed to a weather effect.
package com.oplus.weathereffect;

import java.util.Objects;

import weather3.EffectDensity;
import weather3.FoldState;
import weather3.TimeInfo;

public class AdditionInfo implements Cloneable {
    public enum WindDirection { LEFTWIND, RIGHTWIND }

    private EffectDensity windLevel = EffectDensity.LIGHT;
    private WindDirection windDirection = WindDirection.LEFTWIND;
    private TimeInfo timeInfo;
    private int pmValue;
    private int sunriseType;
    private int sunsetType;
    private FoldState phoneFoldState = FoldState.UNFOLD;

    public AdditionInfo() {
    }

    public AdditionInfo(EffectDensity windLevel, TimeInfo timeInfo, int pmValue) {
        this.windLevel = windLevel;
        this.timeInfo = timeInfo;
        this.pmValue = pmValue;
    }

    public FoldState getPhoneFoldState() {
        return phoneFoldState;
    }

    /** A copy whose time info is a copy too. */
    @Override
    public AdditionInfo clone() {
        try {
            AdditionInfo copy = (AdditionInfo) super.clone();
            copy.timeInfo = timeInfo == null ? null : timeInfo.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdditionInfo)) return false;
        AdditionInfo other = (AdditionInfo) o;
        return windLevel == other.windLevel && windDirection == other.windDirection && pmValue == other.pmValue
                && sunriseType == other.sunriseType && sunsetType == other.sunsetType
                && phoneFoldState == other.phoneFoldState && Objects.equals(timeInfo, other.timeInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(windLevel, windDirection, timeInfo, pmValue, sunriseType, sunsetType, phoneFoldState);
    }

    public EffectDensity getWindLevel() {
        return windLevel;
    }

    public void setWindLevel(EffectDensity windLevel) {
        this.windLevel = windLevel;
    }

    public WindDirection getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(WindDirection windDirection) {
        this.windDirection = windDirection;
    }

    public TimeInfo getTimeInfo() {
        return timeInfo;
    }

    public void setTimeInfo(TimeInfo timeInfo) {
        this.timeInfo = timeInfo;
    }

    public void setPMValue(int pmValue) {
        this.pmValue = pmValue;
    }

    public int getSunriseType() {
        return sunriseType;
    }

    public void setSunriseType(int sunriseType) {
        this.sunriseType = sunriseType;
    }

    public int getSunsetType() {
        return sunsetType;
    }

    public void setSunsetType(int sunsetType) {
        this.sunsetType = sunsetType;
    }
}
