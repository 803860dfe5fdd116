/*
 * Describes a price with a text amount, an integer scale, a currency, a billing time unit and a
 * display text, readable only through getters.
 */
package de.weldetia.stashcat_api.model.billing;

public class Price {
    /**
     * Stored as a String rather than a number, with the scale kept separately.
     */
    private String amount;
    private int scale;
    private Currency currency;
    private TimeUnit2 unit;
    private String priceText;

    public String getAmount() {
        return amount;
    }

    public int getScale() {
        return scale;
    }

    public Currency getCurrency() {
        return currency;
    }

    public TimeUnit2 getUnit() {
        return unit;
    }

    public String getPriceText() {
        return priceText;
    }
}
