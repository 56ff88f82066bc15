package com.galsaza.service.delayvolume;

/**
 * A hold-off after a user action: once {@link #updateStartTime()} marks the action, the timer is
 * not valid until its delay has passed, so status from the speaker does not overwrite what the
 * user just did. It also carries a refreshing flag that callers set while they refresh.
 */
public class DelayedTimer {

    private final long delayMs;
    private long startTime = 0;

    /** True while the owner is refreshing the value this timer guards. */
    public boolean isRefreshing = false;

    public DelayedTimer(long delayMs) {
        this.delayMs = delayMs;
    }

    /** Marks the user's action now; the timer is invalid for the next delay. */
    public void updateStartTime() {
        startTime = System.currentTimeMillis();
    }

    /** True when the delay since the last marked action has passed. */
    public boolean isValidate() {
        return System.currentTimeMillis() - startTime >= delayMs;
    }

    public void setRefreshTime(boolean refreshing) {
        isRefreshing = refreshing;
    }

    public boolean isRefreshing() {
        return isRefreshing;
    }
}
