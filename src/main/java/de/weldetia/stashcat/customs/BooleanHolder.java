package de.weldetia.stashcat.customs;

/**
 * A boolean shared by reference: the file list items all read the list's current flag through
 * one holder.
 */
public class BooleanHolder {

    private volatile boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    /**
     * The held value.
     */
    public boolean isSent() {
        return value;
    }
}
