/*
 * One weekly schedule slot: hour and minute as strings, an on/off flag, a date text and a
 * selection flag.
 */
package com.ralmenix.android.roomba.entity;

/**
 * 记录每周的时间和是否选择
 */

public class WeekTimeInfo {
    public String mTimeHour;
    public String mTimeMin;
    /**
     * A boxed Boolean that stays null until setActive is called, so unboxing getTimeActive() into
     * a boolean before then throws a NullPointerException.
     */
    public Boolean mActive;
    public String date = "";

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * Declared below its accessors and defaults to false. date defaults to empty text, while hour
     * and minute start as null.
     */
    private boolean select = false;// chosen

    public void setTimeHour(String timeHour) {
        this.mTimeHour = timeHour;
    }

    public void setTimeMin(String timeMin) {
        this.mTimeMin = timeMin;
    }

    public void setActive(Boolean active) {
        this.mActive = active;
    }

    public String getTimeHour() {
        return mTimeHour;
    }

    public String getTimeMin() {
        return mTimeMin;
    }

    public Boolean getTimeActive() {
        return mActive;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
