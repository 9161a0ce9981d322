/*
 * A schedule entry: the list of weekly time slots kept for one device serial.
 */
package com.ralmenix.android.roomba.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 预约时间
 */

public class Appointment {
    /**
     * Starts as an empty list, so reads before any set find no entries. setWeekTimeInfos stores
     * the given list reference itself instead of copying it.
     */
    public List<WeekTimeInfo> weekTimeInfos = new ArrayList<>();
    public String serial;

    public List<WeekTimeInfo> getWeekTimeInfos() {
        return weekTimeInfos;
    }

    public void setWeekTimeInfos(List<WeekTimeInfo> weekTimeInfos) {
        this.weekTimeInfos = weekTimeInfos;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
