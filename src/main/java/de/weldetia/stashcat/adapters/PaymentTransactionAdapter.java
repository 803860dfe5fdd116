/*
 * Renders billing transactions in a RecyclerView, one row per Transaction with its id, time,
 * product and price, amount, card details and an invoice link. onCreateViewHolder hands off to
 * createHolder, which inflates the row and caches its views in TransactionViewHolder.
 * onBindViewHolder casts the holder and passes it to bindHolder, which reads the Transaction at
 * that position. The adapter keeps the caller's list itself rather than a copy, so getItemCount
 * and bindHolder always read that list as it currently is.
 */
package de.weldetia.stashcat.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.dialogs.InvoiceDialog;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat_api.model.billing.Currency;
import de.weldetia.stashcat_api.model.billing.Transaction;

import java.util.Date;
import java.util.List;

public class PaymentTransactionAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private List<Transaction> transactions;


    public PaymentTransactionAdapter(Activity activity, List<Transaction> transactions) {
        this.activity = activity;
        this.transactions = transactions;
    }

    /**
     * Turns an amount in the smallest unit into text. For EUR the value is treated as cents: 1205
     * gives full 12 and cent 5, and the padding makes it "12,05". Any other currency prints the
     * raw number unchanged.
     */
    private String formatPrice(Currency currency, int price) {
        switch (currency) {
            case EUR:
                int cent = price % 100;
                int full = price / 100;
                // cents always with two digits
                return full + "," + (cent >= 0 && cent < 10 ? "0" : "") + cent;
            default:
                return price + "";
        }
    }

    /**
     * Maps the price unit text to a localized word: "MONTH" and "YEAR" use string resources, and
     * any other value is shown lowercased as it came.
     */
    private String formatInterval(String text) {
        switch (text) {
            case "MONTH":
                return activity.getString(R.string.monthly);
            case "YEAR":
                return activity.getString(R.string.yearly);
            default:
                return text.toLowerCase();
        }
    }

    /**
     * Opens an InvoiceDialog for the transaction at this position, identified by its name, through
     * the activity's fragment manager under the tag "invoice".
     */
    private void showInvoice(int position) {
        InvoiceDialog invoiceDialog = InvoiceDialog.newInstance(transactions.get(position).getName());
        invoiceDialog.show(activity.getFragmentManager(), "invoice");
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public TransactionViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_transaction_item, parent, false);

        return new TransactionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TransactionViewHolder) holder, position);
    }

    public void bindHolder(TransactionViewHolder holder, final int position) {
        long createdAt;
        Transaction transaction = transactions.get(position);
        // The period timestamp is multiplied by 1000 to get the milliseconds that Date expects, so
        // 1500000000 becomes 1500000000000.
        createdAt = transaction.getPeriod().getTimestamp() * 1000L;

        holder.idText.setText(transaction.getName());
        holder.timeText.setText(DateFormatter.formatDateTime(activity, new Date(createdAt)));
        // Product line: price text, then in parentheses the formatted amount, the currency and the
        // interval word; amount "999" in EUR gives "9,99". The amount arrives as a string, and
        // Integer.parseInt throws NumberFormatException if it is not a whole number.
        holder.productText.setText(transaction.getPrice().getPriceText() + " (" + formatPrice(transaction.getPrice().getCurrency(), Integer.parseInt(transaction.getPrice().getAmount())) + " " + transaction.getPrice().getCurrency() + "/" + formatInterval(transaction.getPrice().getUnit().getText()) + ")");
        // The amount column repeats the same formatted number but labels it with the currency's
        // getText() rather than the enum value itself.
        holder.amountText.setText(formatPrice(transaction.getPrice().getCurrency(), Integer.parseInt(transaction.getPrice().getAmount())) + " " + transaction.getPrice().getCurrency().getText());
        holder.cardText.setText(transaction.getPeriod().getCard().getBrand().toUpperCase() + "-" + transaction.getPeriod().getCard().getLastFour());
        holder.expireText.setText(transaction.getPeriod().getCard().getExpireMonth() + "/" + transaction.getPeriod().getCard().getExpireYear());
        holder.countryText.setText(transaction.getPeriod().getCard().getCountry());
        holder.ownerText.setText(transaction.getPeriod().getCard().getOwner());

        // The listener captures the position given at bind time and opens the invoice for that
        // index.
        holder.invoiceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInvoice(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    class TransactionViewHolder extends RecyclerView.ViewHolder {
        private TextView idText;
        private TextView timeText;
        private TextView productText;
        private TextView amountText;
        private TextView cardText;
        private TextView expireText;
        private TextView countryText;
        private TextView ownerText;
        private TextView invoiceText;

        TransactionViewHolder(View v) {
            super(v);

            idText = v.findViewById(R.id.tv_id);
            timeText = v.findViewById(R.id.tv_time);
            productText = v.findViewById(R.id.tv_product_name);
            amountText = v.findViewById(R.id.tv_amount);
            cardText = v.findViewById(R.id.tv_card);
            expireText = v.findViewById(R.id.tv_expire);
            countryText = v.findViewById(R.id.tv_country);
            ownerText = v.findViewById(R.id.tv_owner);
            invoiceText = v.findViewById(R.id.tv_invoice);
        }

    }
}
