/*
 * Lists weekday rows, each showing its title and a check mark that is visible only when the day is
 * enabled. Taps are passed to the registered listener with the item and its position. The adapter
 * itself never changes a day's enabled state, so the listener must update the item and refresh the
 * list.
 */
package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IOT4NormalWeekdayItem;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class WeekdayAdapter extends RecyclerView.Adapter {
    private List<IOT4NormalWeekdayItem> weekdays = new ArrayList<>();

    public void setWeekdays(List<IOT4NormalWeekdayItem> weekdays) {
        // Replaces the list reference without notifying; the caller must call notifyDataSetChanged
        // for the change to show.
        this.weekdays = weekdays;
    }

    private Context context;

    public WeekdayAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View item = inflateItemView(R.layout.item_iot4normal_weekday_rate);
        return new WeekdayViewHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions past the end, and null entries, are skipped, so a recycled holder keeps
        // whatever it showed before.
        if (position > weekdays.size() - 1 || weekdays.get(position) == null) {
            return;
        }
        if (holder instanceof WeekdayViewHolder) {
            bindItem((WeekdayViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return weekdays == null ? 0 : weekdays.size();
    }

    private void bindItem(WeekdayViewHolder holder, int position) {

        final IOT4NormalWeekdayItem weekday = weekdays.get(position);
        holder.titleView.setTextColor(ThemeColors.colorBlack);
        holder.titleView.setText(weekday.getTitle());
        holder.checkIcon.setVisibility(weekday.isEnable() ? View.VISIBLE : View.INVISIBLE);

        holder.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener field is read at click time, so setting it after binding still
                // works. The position passed on is the one captured when the row was bound.
                if (clickListener != null) {
                    clickListener.onWeekdayClick(weekday, position);
                }
            }
        });
    }

    private View inflateItemView(int id) {
        // Inflating with a null parent means layout parameters on the layout's root element are
        // not applied.
        return View.inflate(context, id, null);
    }

    public class WeekdayViewHolder extends RecyclerView.ViewHolder {

        View itemRoot;
        TextView titleView;
        ImageView checkIcon;

        public WeekdayViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView;
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            checkIcon = (ImageView) itemView.findViewById(R.id.img_check);
        }
    }

    private OnWeekdayClickListener clickListener;

    public void setOnWeekdayClickListener(OnWeekdayClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnWeekdayClickListener {
        void onWeekdayClick(IOT4NormalWeekdayItem item, int pos);
    }
}
