/*
 * Binds a list of items to rows built in code, leaving subclasses to supply each item's title,
 * subtitle and picture address, and optionally its marking and an options button. getView reuses a
 * recycled row only when its holder was built for the current view type; otherwise newRow builds a
 * fresh one. It then fills in the texts, colors, artwork and options button for the position. The
 * layout flags are shared state: subclasses set them in their constructors, and callers change
 * them through setters that redraw the list.
 */
package com.galsaza.adapter.rhapsody;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * The list adapters of the Napster pages share this: the items, and a row of artwork, title,
 * subtitle and an options button ("more"), shown as a list row or, in grid view type, as a cell
 * with the artwork above the texts. Subclasses say what each item's title, subtitle and picture
 * are.
 */
public abstract class RhapsodyItemAdapter<T> extends BaseAdapter {

    /** Row layouts: a list row, a grid cell, a compact row without artwork. */
    public static final int TYPE_LIST = 1;
    public static final int TYPE_GRID = 2;
    public static final int TYPE_COMPACT = 3;

    /**
     * Never null, because replaceItems swaps null for an empty list. The caller's list is kept by
     * reference, not copied.
     */
    protected List<T> items = new ArrayList<>();
    /**
     * Read both when a row is built and when it is bound. A row built for one type is never bound
     * under another.
     */
    protected int viewType = TYPE_LIST;
    protected boolean showTitle = true;
    protected boolean showSubtitle = true;

    /**
     * Visible rows were built for the old type, so after this redraw their holders mismatch and
     * getView rebuilds them.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
        notifyDataSetChanged();
    }

    public void setShowTitle(boolean show) {
        this.showTitle = show;
        notifyDataSetChanged();
    }

    public void setShowSubtitle(boolean show) {
        this.showSubtitle = show;
        notifyDataSetChanged();
    }

    /** Replaces the items; null empties the list. */
    protected void replaceItems(List<T> list) {
        // Without the null check, getCount would throw on items.size().
        items = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    protected abstract String titleOf(T item);

    protected abstract String subtitleOf(T item);

    /** The item's picture address, or null for none. */
    protected abstract String imageOf(T item);

    /** Whether the item is marked (for example the one playing). */
    protected boolean isMarked(T item) {
        return false;
    }

    /** Whether the row shows the options button. */
    protected boolean hasMore() {
        return false;
    }

    /** The options button of a row was tapped. */
    protected void onMore(int position) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // Positions outside 0 to getCount()-1 make List.get throw.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The views of one row. */
    static class Holder {
        ImageView image;
        TextView title;
        TextView subtitle;
        ImageView more;
        /**
         * The view type the row was laid out for; getView compares it with the current one before
         * reusing the row.
         */
        int viewType;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = convertView == null ? null : (Holder) convertView.getTag();
        // A missing tag or a type mismatch (for example, a list row recycled after a switch to
        // grid) means the layout differs, so a new row is built.
        if (holder == null || holder.viewType != viewType) {
            convertView = newRow(parent.getContext());
            holder = (Holder) convertView.getTag();
        }
        T item = getItem(position);

        holder.title.setText(titleOf(item));
        holder.title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        // The color is set on every bind, because a recycled row would otherwise keep the
        // highlight of the item it showed before.
        holder.title.setTextColor(isMarked(item) ? ThemeColors.colorHighlight : ThemeColors.colorText);
        holder.subtitle.setText(subtitleOf(item));
        holder.subtitle.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);

        // Compact rows never attach the image view in newRow, so no artwork is loaded for them.
        if (viewType != TYPE_COMPACT) {
            String image = imageOf(item);
            if (image == null) {
                // A null address sets the default artwork directly. Otherwise the same artwork is
                // passed as both placeholder and error picture.
                holder.image.setImageResource(R.drawable.defaultrahpsodyartwork_002);
            } else {
                ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                        .setPlaceHolderResId(R.drawable.defaultrahpsodyartwork_002)
                        .setErrorResId(R.drawable.defaultrahpsodyartwork_002)
                        .build();
                GlideMgtUtil.loadStringRes(parent.getContext(), holder.image, image, config, null);
            }
        }

        holder.more.setVisibility(hasMore() ? View.VISIBLE : View.GONE);
        // The listener is replaced on every bind so that it captures this position; a recycled row
        // would otherwise report the item it showed before.
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMore(position);
            }
        });
        return convertView;
    }

    private View newRow(Context context) {
        Holder holder = new Holder();
        holder.viewType = viewType;
        // Converted from dp to pixels by dp(). At a density of 2.0 this gives 16 px.
        int pad = dp(context, 8);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        holder.title = new TextView(context);
        holder.title.setSingleLine(true);
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        holder.subtitle = new TextView(context);
        holder.subtitle.setSingleLine(true);
        holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        holder.subtitle.setTextColor(ThemeColors.colorSubText);
        texts.addView(holder.title);
        texts.addView(holder.subtitle);

        holder.image = new ImageView(context);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.more = new ImageView(context);
        holder.more.setImageResource(R.drawable.icon_option0);
        holder.more.setPadding(pad, pad, pad, pad);
        // Keeps the button from taking focus, so the row can still receive the list's item clicks.
        holder.more.setFocusable(false);

        LinearLayout row = new LinearLayout(context);
        row.setPadding(pad, pad, pad, pad);
        // Grid cell: the artwork fills the width at 150 dp tall, with the texts and then the
        // options button stacked below it.
        if (viewType == TYPE_GRID) {
            row.setOrientation(LinearLayout.VERTICAL);
            int size = dp(context, 150);
            row.addView(holder.image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            row.addView(texts);
            row.addView(holder.more);
        } else {
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // A compact row gets no image view, leaving only the texts and the options button.
            if (viewType != TYPE_COMPACT) {
                int size = dp(context, 50);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(size, size);
                imageParams.rightMargin = pad;
                row.addView(holder.image, imageParams);
            }
            // A width of 0 with weight 1 lets the texts take all the space left over, which pushes
            // the options button to the right end.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(holder.more);
        }
        // getView reads this tag back to reuse the row.
        row.setTag(holder);
        return row;
    }

    private static int dp(Context context, int value) {
        // Scales by display density and truncates. For example, 50 dp at density 1.5 gives 75 px,
        // and 150 dp at 1.33 gives 199.5, which becomes 199.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }
}
