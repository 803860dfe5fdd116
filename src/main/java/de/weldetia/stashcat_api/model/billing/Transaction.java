package de.weldetia.stashcat_api.model.billing;

/**
 * A purchased offer: its name, the price paid and the paid period with the card it was paid
 * with. Mapped by Gson; no constructor or setter assigns the fields.
 */
public class Transaction extends Offer {
}
