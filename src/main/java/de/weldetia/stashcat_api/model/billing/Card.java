package de.weldetia.stashcat_api.model.billing;

/**
 * The payment card a period was paid with. Mapped by Gson; no constructor or setter assigns the
 * fields.
 */
public class Card {
    private String brand;
    private String lastFour;
    private int expireMonth;
    private int expireYear;
    private String country;
    private String owner;

    public String getBrand() {
        return brand;
    }

    public String getLastFour() {
        return lastFour;
    }

    public int getExpireMonth() {
        return expireMonth;
    }

    public int getExpireYear() {
        return expireYear;
    }

    public String getCountry() {
        return country;
    }

    public String getOwner() {
        return owner;
    }
}
