package de.weldetia.stashcat_api.model.billing;

/**
 * No constructor or setter in this class assigns these fields.
 */
public class Period {
    private long duration;
    private Frequency frequency;

    public long getDuration() {
        return duration;
    }

    public Frequency getFrequency() {
        return frequency;
    }
}
