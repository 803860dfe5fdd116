/*
 * Wraps the billing endpoints: every URL is built from https and ApiSettings.getBillingHost()
 * instead of a base URL, so the constructor takes only the ConnectionManager. Customer info,
 * offers and transactions are each read as the raw JSON text of one reply key and decoded with
 * Gson into model classes. All three are reported through the single PaymentCallback, whose three
 * methods each serve one call. buildInvoiceUrl sends nothing and only returns a URL.
 */
package de.weldetia.stashcat_api.endpoints;

import de.weldetia.stashcat_api.ApiSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.weldetia.stashcat_api.model.billing.Customer;
import de.weldetia.stashcat_api.model.billing.Offer;
import de.weldetia.stashcat_api.model.billing.Transaction;
import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.request.transaction.DefaultTransactionRequest;
import de.weldetia.stashcat_api.request.transaction.EmptyTransactionRequest;
import de.weldetia.stashcat_api.request.transaction.PlainTransactionRequest;
import de.weldetia.stashcat_api.request.transaction.TransactionIdRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Diese Klasse stellt alle API Endpunkte von /payments/* zur Verfügung.
 */
public class PaymentApi {

    private static final String LOG_TAG = PaymentApi.class.getSimpleName();
    private final ConnectionManager client;

    PaymentApi(ConnectionManager client) {
        this.client = client;
    }

    /**
     * Implementers must supply all three methods even when a caller needs only one, since each
     * request method invokes just its matching one.
     */
    public interface PaymentCallback {
        void onCustomerInfo(Customer info);

        void onOffers(List<Offer> result);

        void onTransactions(List<Transaction> result);
    }

    public void getCustomerInfo(PlainTransactionRequest payload,
                                PaymentCallback callback,
                                SignedRequestTask.ResultListener onErrorOccurs) {
        String paymentUrl = "https://" + ApiSettings.getBillingHost() + "/payments/customer/info";
        client.execute(paymentUrl, payload, new SignedRequestTask.CallbackPair((response) -> {
            // optString yields the nested customer object as JSON text, or an empty string when
            // the key is missing, and Gson maps that text onto Customer fields.
            String jCustomer = response.optString("customer");
            callback.onCustomerInfo(new Gson().fromJson(jCustomer, Customer.class));
        }, onErrorOccurs));
    }

    public void getOffers(DefaultTransactionRequest payload,
                          PaymentCallback callback,
                          SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute("https://" + ApiSettings.getBillingHost() + "/payments/offers/listing", payload,
                new SignedRequestTask.CallbackPair((response) -> {
                    String jOffers = response.optString("offers");
                    // A TypeToken subclass is needed because the element type of ArrayList<Offer>
                    // is erased at runtime, and Gson would otherwise not know to build Offer
                    // objects.
                    Type offerList = new TypeToken<ArrayList<Offer>>() {
                    }.getType();
                    callback.onOffers(new Gson().fromJson(jOffers, offerList));
                    // The full reply is logged at debug level only after the callback has run.
                    StashLog.d(LOG_TAG, response.toString());
                }, onErrorOccurs));
    }

    public void getTransactions(EmptyTransactionRequest payload,
                                PaymentCallback callback,
                                SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute("https://" + ApiSettings.getBillingHost() + "/payments/transactions/listing", payload,
                new SignedRequestTask.CallbackPair((response) -> {
                    String jOffers = response.optString("transactions");
                    // Uses the same decoding as getOffers, with Transaction as the list element
                    // type.
                    Type offerList = new TypeToken<ArrayList<Transaction>>() {
                    }.getType();
                    callback.onTransactions(new Gson().fromJson(jOffers, offerList));
                }, onErrorOccurs));
    }

    /**
     * Only builds the invoice URL; no request is sent. The query string holds the parameters of
     * payload.buildParams().
     */
    public String buildInvoiceUrl(TransactionIdRequest payload) {
        okhttp3.HttpUrl.Builder url = okhttp3.HttpUrl.parse("https://" + ApiSettings.getBillingHost() + "/payments/transactions/invoice").newBuilder();
        for (java.util.Map.Entry<String, String> parameter : payload.buildParams().entrySet()) {
            // addQueryParameter percent-encodes each key and value, so the parameters from
            // buildParams need no escaping beforehand.
            url.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return url.build().toString();
    }
}
