/*
 * Holds an offer's name together with its price and billing period, readable only through getters.
 */
package de.weldetia.stashcat_api.model.billing;

public class Offer {
    private String name;
    private Price price;
    private Period period;

    public String getName() {
        return name;
    }

    public Price getPrice() {
        return price;
    }

    public Period getPeriod() {
        return period;
    }
}
