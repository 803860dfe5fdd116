/*
 * These Robolectric tests cover the purchases screen opened from the settings hub, which lists
 * paid transactions and shows their invoices. A server is started once per class from the billing
 * seed file. Before each test the billing host is pointed at it, so the screen's requests and the
 * invoice URL go there. One test expects the empty-list text, and the other checks a row's texts
 * and the invoice address loaded in the dialog's WebView.
 */
package de.weldetia.stashcat.settings.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.InAppPurchaseActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.StandInServer;

/**
 * Hub → Purchases: the paid transactions and their invoices. The billing host is the stand-in
 * server (ApiSettings billing host); its seed gives Anna one paid transaction, Bernd none.
 */
public class TransactionsTest extends AppHarness {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is kept in server, a static field not declared in this class, which the
        // per-test setup and the invoice check both read.
        server = StandInServer.start("src/test/resources/billing/seed.json");
    }

    @Before
    public void pointBillingAtServer() {
        // The host is set before every test, so each purchases screen opened in the test talks to
        // the seeded server.
        ApiSettings.setBillingHost(server.apiHost());
    }

    InAppPurchaseActivity openPurchases(String key) {
        TopBarActivity hub = openSettings(key);
        click(hub, R.id.ll_in_app_purchase);
        InAppPurchaseActivity purchases = follow(InAppPurchaseActivity.class);
        waitForFragment(purchases, TransactionsFragment.class);
        return purchases;
    }

    @Test
    public void withoutPaymentsNoTransactionIsListed() {
        InAppPurchaseActivity purchases = openPurchases("LOGIN-BERND-2b81d4");
        waitUntil("empty list", () -> visibleTexts(purchases).contains(purchases.getString(R.string.billing_no_transactions_available)));
    }

    @Test
    public void paidTransactionIsListedAndOpensItsInvoice() {
        InAppPurchaseActivity purchases = openPurchases(ANNA_KEY);
        RecyclerView list = purchases.findViewById(R.id.recycler_view);
        int row = rowWith(list, "TX-1001");
        // One row must show the amount with a comma decimal, the card label and the expiry
        // together.
        assertTrue(visibleTexts(list.getChildAt(row)).containsAll(java.util.Arrays.asList("9,99 EUR", "VISA-4242", "12/2030")));
        clickInRow(list, row, R.id.tv_invoice);
        Dialog invoice = waitFor("invoice", AppHarness::shownDialog);
        // The invoice is checked through the URL last loaded into the dialog's WebView. It must
        // point at the server's host and the invoice path, with transaction_id TX-1001.
        Uri url = Uri.parse(shadowOf((WebView) invoice.findViewById(R.id.wv_invoice)).getLastLoadedUrl());
        assertEquals(server.apiHost(), url.getEncodedAuthority());
        assertEquals("/payments/transactions/invoice", url.getPath());
        assertEquals("TX-1001", url.getQueryParameter("transaction_id"));
    }
}
