/*
 * Shows the user's payment transactions in a list. Once the view exists, onViewCreated sets up the
 * action bar, list, spinner and message view, takes an ApiClient, stores a callback and asks the
 * log API for transactions with an empty request. The callback's onTransactions and the inline
 * error handler both hide the spinner: the first fills the list or shows the no-transactions
 * message, the second shows an error message in that same text view. Setup and loading happen only
 * when the activity's support action bar is non-null.
 */
package de.weldetia.stashcat.settings.billing;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.adapters.PaymentTransactionAdapter;
import de.weldetia.stashcat.customs.CustomLinearLayoutManager;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.other.DividerItemDecoration;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.endpoints.PaymentApi;
import de.weldetia.stashcat_api.model.billing.Customer;
import de.weldetia.stashcat_api.model.billing.Offer;
import de.weldetia.stashcat_api.model.billing.Transaction;
import de.weldetia.stashcat_api.request.transaction.EmptyTransactionRequest;

import java.util.List;

public class TransactionsFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private PaymentTransactionAdapter transactionsAdapter;
    private TextView emptyText;
    private PaymentApi.PaymentCallback transactionsCallback;
    private ApiClient transactionService;


    /**
     * Receives the payment API's answers. Only onTransactions reacts, and it touches views that
     * onViewCreated must have found before loadTransactions runs.
     */
    private class TransactionsCallback implements PaymentApi.PaymentCallback {
        @Override
        public void onOffers(List<Offer> offers) {

        }

        @Override
        public void onCustomerInfo(Customer info) {

        }

        @Override
        public void onTransactions(List<Transaction> transactions) {
            // The answer arrives on a pool thread; the views change on the UI thread.
            ViewUtils.runSafely(getActivity(), () -> {
            progressBar.setVisibility(View.GONE);
            // An empty list sets no adapter at all. The list stays blank and only the message view
            // is made visible.
            if (transactions.size() == 0) {
                emptyText.setText(R.string.billing_no_transactions_available);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                // A new adapter is built for each answer, so a repeated load replaces the list
                // instead of appending to it.
                transactionsAdapter = new PaymentTransactionAdapter(getActivity(), transactions);
                recyclerView.setAdapter(transactionsAdapter);
            }
            });
        }
    }

    private PaymentApi.PaymentCallback createTransactionsCallback() {
        if (transactionsCallback == null) {
            return new TransactionsCallback();
        }
        return transactionsCallback;
    }

    private void loadTransactions() {
        EmptyTransactionRequest emptyTransactionRequest = new EmptyTransactionRequest();

        // The error lambda reuses the no-transactions view for the error text, so only one of the
        // two messages can be visible at a time.
        transactionService.getLogApi().getTransactions(emptyTransactionRequest, createTransactionsCallback(), errorResponse -> ViewUtils.runSafely(getActivity(), () -> {
            progressBar.setVisibility(View.GONE);
            emptyText.setText(R.string.error_occurred);
            emptyText.setVisibility(View.VISIBLE);
        }));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_transactions, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.billing_menu_list_transactions));
            actionBar.setDisplayShowCustomEnabled(false);

            recyclerView = (RecyclerView) findView(R.id.recycler_view);
            // The list's size does not depend on how many items the adapter holds.
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new CustomLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), true);
            recyclerView.addItemDecoration(dividerItemDecoration);

            progressBar = (ProgressBar) findView(R.id.pb_transactions);
            // SRC_IN keeps the spinner's shape but paints it in the primary color.
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(),
                    R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);

            emptyText = (TextView) findView(R.id.tv_no_transactions_available);

            // Must be assigned before loadTransactions, which calls through this client.
            transactionService = ApiProvider.getApiClient();

            transactionsCallback = createTransactionsCallback();

            loadTransactions();
        }
    }
}
