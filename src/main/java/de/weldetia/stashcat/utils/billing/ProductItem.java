package de.weldetia.stashcat.utils.billing;

/**
 * A product offered for purchase, as one row of the purchase list shows it.
 */
public class ProductItem {

    private final String title;
    private final String name;
    private final String price;

    public ProductItem(String title, String name, String price) {
        this.title = title;
        this.name = name;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }
}
