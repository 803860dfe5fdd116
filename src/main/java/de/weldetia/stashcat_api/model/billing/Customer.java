package de.weldetia.stashcat_api.model.billing;

/**
 * The billing customer record, mapped by Gson from "customer". Nothing reads its fields yet.
 */
public class Customer {
}
