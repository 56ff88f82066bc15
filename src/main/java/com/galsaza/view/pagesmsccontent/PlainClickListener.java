/*
 * Click listener whose onClick and two tap methods have empty bodies; onClick calls neither.
 */
package com.galsaza.view.pagesmsccontent;

import android.view.View;

public class PlainClickListener implements View.OnClickListener {
	public void onPrimaryTap(View v) {}
	
	public void onSecondaryTap(View v) {}
	
	@Override
	public void onClick(View view) {
		return;
	}
}
