package de.weldetia.stashcat.activities;

import android.os.Bundle;

import de.weldetia.stashcat.settings.billing.TransactionsFragment;

/**
 * In-app purchase screen of the settings: hosts the payment {@link TransactionsFragment} under the
 * top bar.
 */
public class InAppPurchaseActivity extends TopBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("targetFragment", TransactionsFragment.class);
        super.onCreate(savedInstanceState);
    }
}
