/*
 * Shows a list of ProductItem entries, one row each, with a button labelled by the item's title
 * and a detail line built as name, the separator " ____ ", then price. createHolder inflates the
 * row and PurchaseViewHolder caches the button and text view; bindHolder fills them from the item
 * at the bound position.
 */
package de.weldetia.stashcat.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.utils.billing.ProductItem;

import java.util.List;

public class PurchaseAdapter extends RecyclerView.Adapter {

    private List<ProductItem> purchases;

    public PurchaseAdapter(List<ProductItem> purchases) {
        this.purchases = purchases;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows and bindHolder is never
        // called.
        return purchases != null ? purchases.size() : 0;
    }

    public PurchaseViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_purchase_item, parent, false);

        return new PurchaseViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createHolder, so the cast to PurchaseViewHolder holds.
        bindHolder((PurchaseViewHolder) holder, position);
    }

    public void bindHolder(PurchaseViewHolder holder, int position) {
        final ProductItem productItem = purchases.get(position);

        holder.buyButton.setText(productItem.getTitle());
        holder.detailsText.setText(productItem.getName() + " ____ " + productItem.getPrice());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    class PurchaseViewHolder extends RecyclerView.ViewHolder {
        private Button buyButton;
        private TextView detailsText;

        PurchaseViewHolder(View v) {
            super(v);

            buyButton = v.findViewById(R.id.btn_purchase);
            detailsText = v.findViewById(R.id.tv_purchase_details);

        }

    }
}
