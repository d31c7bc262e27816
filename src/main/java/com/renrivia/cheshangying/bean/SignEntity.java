/*
 * Mutable holder for one calendar day; a new instance has dayType 0 until setDayType is called.
 */
package com.renrivia.cheshangying.bean;

/**
 * One day of the sign-in calendar. dayType: 0 signed, 1 another unsigned day, 2 today unsigned.
 */
public class SignEntity {

    private int dayType;

    public int getDayType() {
        return dayType;
    }

    public void setDayType(int dayType) {
        this.dayType = dayType;
    }
}
