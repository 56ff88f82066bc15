package com.views.view.dslv;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Stand-in for the drag-sort list library's SimpleFloatViewManager: shows the dragged row as a
 * picture of it on a background colour.
 */
public class SimpleFloatViewManager implements DragSortListView.FloatViewManager {

    private final ListView listView;
    private Bitmap floatBitmap;
    private ImageView imageView;
    private int backgroundColor = Color.BLACK;

    public SimpleFloatViewManager(ListView listView) {
        this.listView = listView;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
        if (row == null) {
            return null;
        }
        row.setPressed(false);
        floatBitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
        row.draw(new android.graphics.Canvas(floatBitmap));
        if (imageView == null) {
            imageView = new ImageView(listView.getContext());
        }
        imageView.setBackgroundColor(backgroundColor);
        imageView.setPadding(0, 0, 0, 0);
        imageView.setImageBitmap(floatBitmap);
        imageView.setLayoutParams(new android.view.ViewGroup.LayoutParams(row.getWidth(), row.getHeight()));
        return imageView;
    }

    @Override
    public void onDragFloatView(View floatView, Point location, Point touch) {
        // The picture simply follows the finger.
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
        if (floatBitmap != null) {
            floatBitmap.recycle();
            floatBitmap = null;
        }
    }
}
