package de.weldetia.stashcat.customs;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The rows of a list adapter, in display order, with inserts at a position.
 */
public class ItemList<T> extends ArrayList<T> {

    public void insert(int index, T item) {
        add(index, item);
    }

    public void insertAll(int index, Collection<? extends T> items) {
        addAll(index, items);
    }
}
