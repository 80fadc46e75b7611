/*
 * Mutable settings for one alert: its type, enabled flag, day mask, start and stop times and
 * duration in minutes, and threshold. Fields start at zero or false with type UNDEFINED. Setters
 * store values unchecked except the day mask, and equals and copyFrom cover all seven fields.
 */
package com.telnonex.activitystorage;

public class Alert {
    private AlertType type = AlertType.UNDEFINED;
    private boolean enabled;
    private int dayMask;
    private int startTimeMins;
    private int stopTimeMins;
    private int durationMins;
    private int threshold;

    public AlertType type() {
        return type;
    }
    public int dayMask() {
        return dayMask;
    }
    public int startTimeMins() {
        return startTimeMins;
    }
    public int stopTimeMins() {
        return stopTimeMins;
    }
    public int durationMins() {
        return durationMins;
    }
    public int threshold() {
        return threshold;
    }
    public boolean enabled() {
        return enabled;
    }

    public void setType(AlertType type) {
        this.type = type;
    }
    public void setStartTimeMins(int startTimeMins) {
        this.startTimeMins = startTimeMins;
    }
    public void setStopTimeMins(int stopTimeMins) {
        this.stopTimeMins = stopTimeMins;
    }
    public void setDurationMins(int durationMins) {
        this.durationMins = durationMins;
    }
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * Accepts at most 255, which is eight bits; larger values throw AssertionError and negative
     * values pass.
     */
    public void setDayMask(int dayMask) {
        if (dayMask > 255)
            throw new AssertionError();
        this.dayMask = dayMask;
    }

    @Override
    public String toString() {
        // Produces one tab-indented line per field under the class name.
        StringBuilder sb = new StringBuilder(getClass().getName() + " with: ");
        sb.append("\n\t\ttype = " + type);
        sb.append("\n\t\tenabled = " + enabled);
        sb.append("\n\t\tdayMask = " + dayMask);
        sb.append("\n\t\tstartTimeMins = " + startTimeMins);
        sb.append("\n\t\tstopTimeMins = " + stopTimeMins);
        sb.append("\n\t\tdurationMins = " + durationMins);
        sb.append("\n\t\tthreshold = " + threshold);
        return sb.toString();
    }
    /**
     * Takes an Alert rather than an Object, so it is chosen only when the argument's static type
     * is Alert; it compares all seven fields.
     */
    public boolean equals(Alert o) {
        return (type == o.type &&
            enabled == o.enabled &&
            dayMask == o.dayMask &&
            startTimeMins == o.startTimeMins &&
            stopTimeMins == o.stopTimeMins &&
            durationMins == o.durationMins &&
            threshold == o.threshold);
    }
    /**
     * Copies all seven fields from o, which makes this alert equal to o under equals(Alert).
     */
    public void copyFrom(Alert o) {
        type = o.type;
        enabled = o.enabled;
        dayMask = o.dayMask;
        startTimeMins = o.startTimeMins;
        stopTimeMins = o.stopTimeMins;
        durationMins = o.durationMins;
        threshold = o.threshold;
    }
}
