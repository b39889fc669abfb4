package com.zalrebex.zangi.core.model.recent;

/**
 * What the missed-call notification shows: its title ("Missed call" or "Missed calls (N)"), the
 * caller's number, name, app-user number and the call time as shown.
 */
public class RecentCall {

    private String title;
    private String number;
    private String name = "";
    private String zangiNumber;
    private String date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The caller's app-user number (without '+'), when the call came from an app user. */
    public String getZangiNumber() {
        return zangiNumber;
    }

    public void setZangiNumber(String zangiNumber) {
        this.zangiNumber = zangiNumber;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
