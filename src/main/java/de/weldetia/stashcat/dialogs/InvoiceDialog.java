/*
 * Shows the invoice page for a transaction in a WebView inside a full-screen alert dialog.
 * newInstance stores the transaction id in the arguments. onCreateDialog reads the id back and
 * sets up the WebView, the progress bar and the API client. The show listener then stretches the
 * window to match its parent and loads the URL that the log API builds. The progress bar hides
 * once the WebView reports that the page has finished.
 */
package de.weldetia.stashcat.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.utils.ApiProvider;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.request.transaction.TransactionIdRequest;

public class InvoiceDialog extends DialogFragment
{
    /**
     * Holds the transaction id, not a URL; fetchInvoiceUrl turns the id into the address.
     */
    private String invoiceUrl;
    private WebView webView;
    private ApiClient apiClient;
    private ProgressBar progressBar;

    public static InvoiceDialog newInstance(String transactionId)
    {
        InvoiceDialog f = new InvoiceDialog();
        f.invoiceUrl = transactionId;
        Bundle args = new Bundle();
        args.putString("transactionId", transactionId);
        f.setArguments(args);
        return f;
    }

    /**
     * Returns the address the log API builds for a TransactionIdRequest. It depends on apiClient,
     * which onCreateDialog assigns before the show listener can call this method.
     */
    private String fetchInvoiceUrl(String transactionId)
    {
        return apiClient.getLogApi().buildInvoiceUrl(new TransactionIdRequest(transactionId));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Read from the arguments so that a fragment recreated by the system, whose field is
        // unset, still has the id.
        invoiceUrl = getArguments().getString("transactionId");
        LayoutInflater li = getActivity().getLayoutInflater();
        View view = li.inflate(R.layout.dialog_invoice, null);

        webView = (WebView) view.findViewById(R.id.wv_invoice);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // The page starts at 150 percent scale, and the built-in zoom controls let the user change
        // it.
        webView.setInitialScale(150);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        // onPageFinished reads progressBar, but it cannot run before loadUrl in the show listener,
        // so the field is set by then.
        apiClient = ApiProvider.getApiClient();
        progressBar = (ProgressBar) view.findViewById(R.id.pb_invoice);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(dialogInterface -> {
            // The window size is set on show, because the dialog has a window from then on; both
            // dimensions become MATCH_PARENT.
            ViewGroup.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);

            // The page starts loading only when the dialog is shown.
            webView.loadUrl(fetchInvoiceUrl(invoiceUrl));
            StashLog.d("Invoice", fetchInvoiceUrl(invoiceUrl));
        });

        return dialog;
    }
}
