// Stand-in for the maker's weather effect SDK (com.oplus.weathereffect.AdditionInfo): the extra weather
// values (wind, time of day, PM value, sunrise/sunset kinds) handed to a weather effect.
package com.oplus.weathereffect;

import weather3.EffectDensity;
import weather3.TimeInfo;

public class AdditionInfo {
    public enum WindDirection { LEFTWIND, RIGHTWIND }

    private EffectDensity windLevel = EffectDensity.LIGHT;
    private WindDirection windDirection = WindDirection.LEFTWIND;
    private TimeInfo timeInfo;
    private int pmValue;
    private int sunriseType;
    private int sunsetType;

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
