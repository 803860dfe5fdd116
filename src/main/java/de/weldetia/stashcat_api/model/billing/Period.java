/*
 * Describes a billing period as a duration with a frequency, a start timestamp and a card, all
 * readable only through getters.
 */
package de.weldetia.stashcat_api.model.billing;

public class Period {
    private long duration;
    private Frequency frequency;
    // start of the period, in seconds
    private long timestamp;
    private Card card;

    public long getDuration() {
        return duration;
    }

    public Frequency getFrequency() {
        return frequency;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Card getCard() {
        return card;
    }
}
