/*
 * Builds GradientDrawable shapes: a rounded rectangle, or an oval of fixed square size. Each has a
 * stroke, an optional fill and an overall alpha.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_2.shape;

import android.graphics.drawable.GradientDrawable;

public class ShapeFactory {
   public GradientDrawable createRectangle(int strokeWidth, int strokeColor, int cornerRadius, boolean filled, int fillColor, int alpha) {
      GradientDrawable drawable = new GradientDrawable();
      // Shape 0 is GradientDrawable.RECTANGLE; createOval uses 1, which is OVAL.
      drawable.setShape(0);
      drawable.setCornerRadius(cornerRadius);
      drawable.setStroke(strokeWidth, strokeColor);
      if (filled) {
         drawable.setColor(fillColor);
      } else {
         // Color 0 is fully transparent, so an unfilled shape shows only its stroke. The alpha,
         // from 0 to 255, then applies to the whole drawable.
         drawable.setColor(0);
      }

      drawable.setAlpha(alpha);
      return drawable;
   }

   public GradientDrawable createOval(int strokeWidth, int strokeColor, int size, boolean filled, int fillColor, int alpha) {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setShape(1);
      drawable.setSize(size, size);
      drawable.setStroke(strokeWidth, strokeColor);
      if (filled) {
         drawable.setColor(fillColor);
      } else {
         drawable.setColor(0);
      }

      drawable.setAlpha(alpha);
      return drawable;
   }
}
