/*
 * Parses a storage quota response into three sizes, total, free and used, each read by the inner
 * StorageSize from its own JSON object.
 */
package de.weldetia.stashcat_api.model.cloud;

import de.weldetia.stashcat_api.model.f.StorageUnit;

import org.json.JSONObject;

public class StorageInfo {
    private StorageSize absolute;
    private StorageSize free;
    private StorageSize used;

    /**
     * The absolute, free and used objects must all be present: optJSONObject gives null for a
     * missing one, and the StorageSize constructor then throws.
     */
    public StorageInfo(JSONObject jsonObject) {
        absolute = new StorageSize(jsonObject.optJSONObject("absolute"));
        free = new StorageSize(jsonObject.optJSONObject("free"));
        used = new StorageSize(jsonObject.optJSONObject("used"));
    }

    /**
     * Leaves all three sizes null, so toString on such an instance throws.
     */
    public StorageInfo() {
    }

    public StorageSize getAbsolute() {
        return absolute;
    }

    public StorageSize getFree() {
        return free;
    }

    public StorageSize getUsed() {
        return used;
    }

    @Override
    public String toString() {
        return "Absolute\n" + absolute.toString() + "\nFree\n" + free.toString() + "\nUsed\n" +
                used.toString();
    }

    public class StorageSize {
        private long        kb;
        private int         percent;
        private StorageUnit unit;
        private double      value;

        StorageSize(JSONObject jsonObject) {
            kb = jsonObject.optLong("kb");
            percent = jsonObject.optInt("percent");
            unit = StorageUnit.findByKey(jsonObject.optString("unit"));
            // Missing keys give 0 for kb and percent and NaN for value, following the org.json opt
            // defaults.
            value = jsonObject.optDouble("value");
        }

        public long getKb() {
            return kb;
        }

        public int getPercent() {
            return percent;
        }

        public StorageUnit getUnit() {
            return unit;
        }

        public double getValue() {
            return value;
        }

        @Override
        public String toString() {
            return kb + "kb\n" + percent + "%\n" + "unit: " + unit.getText() + "\nvalue: " + value;
        }
    }
}
