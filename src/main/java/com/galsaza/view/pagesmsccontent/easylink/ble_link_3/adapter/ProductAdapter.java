/*
 * Shows EasyLinkProduct entries as rows with an icon and a label, and passes the tapped product to
 * OnProductClickListener. The list and the listener are set from outside. Every bind looks the
 * icon up by product.iconName, and nothing is cached between binds.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.model.EasyLinkProduct;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter {
    private List<EasyLinkProduct> products = new ArrayList<>();
    private Context context;
    private OnProductClickListener listener;

    public ProductAdapter(Context context) {
        this.context = context;
    }

    public void setProducts(List<EasyLinkProduct> products) {
        // Does not notify the RecyclerView; the caller must refresh after swapping the list.
        this.products = products;
    }

    public ProductViewHolder createProductViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated with no parent, so the root's layout_* attributes are not resolved
        // against the RecyclerView.
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.item_blelink3_product, null);
        ProductViewHolder holder = new ProductViewHolder(itemView);
        return holder;
    }

    public void bindProductViewHolder(final ProductViewHolder holder, int position) {
        final EasyLinkProduct product = products.get(position);
        // Resolved by name on every bind. When it resolves to null, setImageDrawable is skipped
        // and the view keeps its previous image.
        final Drawable drawable = SkinStrings.loadDrawable(product.iconName);
        if (drawable != null) {
            holder.iconView.setImageDrawable(drawable);
        }

        // A null or empty label leaves the view's existing text unchanged.
        if (!TextUtils.isEmpty(product.label)) {
            holder.labelView.setText(product.label);
        }

        // The click listener is attached to the row's root view and captures the product bound at
        // this position.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onProductClick(product);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return products == null ? 0 : products.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createProductViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProductViewHolder((ProductViewHolder) holder, position);
    }

    public void setOnProductClickListener(OnProductClickListener listener) {
        this.listener = listener;
    }

    public interface OnProductClickListener {
        void onProductClick(EasyLinkProduct product);
    }

    /**
     * ProductViewHolder is an inner, non-static class, so each holder keeps a reference to the
     * adapter that created it.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private TextView labelView;
        private ImageView iconView;

        public ProductViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            iconView = itemView.findViewById(R.id.iv_icon);
            labelView = itemView.findViewById(R.id.tv_label);
        }
    }
}
