/*
 * Holds progress counters for an ad session. Gson fills only wid, and the three-argument
 * constructor sets current, total and remaining. active starts as true and nothing here changes
 * it.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class AdSessionState {

    @SerializedName("wid")
    private String wid;

    private int current = 0;
    private int total = 0;

    private boolean active = true;

    private int remaining;

    /**
     * Leaves current, total and remaining at 0.
     */
    public AdSessionState() {
    }

    public AdSessionState(int current, int total, int remaining) {
        this.current = current;
        this.total = total;
        this.remaining = remaining;
    }

    public String getWid() {
        return wid;
    }

    public boolean isActive() {
        return active;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }

    public int getRemaining() {
        return remaining;
    }
}
