package de.weldetia.stashcat_api.model.f;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum für den Zustellungsstatus
 */
public enum DeliveryStatus {
    /**
     * The indexes are explicit and are looked up by value, so reordering the constants does not
     * change them.
     */
    NONE(0),
    SENDING(1),
    TRANSMITTED(2),
    DELIEVERED(3),
    READED(4),
    FAILED(5);

    private static final Map<Integer, DeliveryStatus> map = new HashMap<>();

    static {
        for (DeliveryStatus via : DeliveryStatus.values())
            map.put(via.getIndex(), via);
    }

    private int index;

    DeliveryStatus(int index) {
        this.index = index;
    }

    /**
     * Methode um Enum anhand seines Integerwertes zu finden
     * @param index Integerwert für den gewünschten Enum
     * @return Enum für diesen Integerwert
     */
    public static DeliveryStatus findByKey(int index) {
        // An index outside 0 to 5 has no entry, so null is returned.
        return map.get(index);
    }

    /**
     * Methode um den Integerwert für einen DeliveryStatus Enum zu finden
     * @return Integerwert für diesen DeliveryStatus
     */
    public int getIndex() {
        return index;
    }
}
