package de.weldetia.stashcat_api.model.billing;

/**
 * How often a period repeats, mapped by Gson as part of a Period. Nothing reads its fields yet.
 */
public class Frequency {
}
