package com.galsaza.view.pagesmsccontent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 *　所有Frgament基类
 */
public class RUDY_BaseFragment extends FragTabPTRBase {

	/**
	 * 用getApplicationContext 取代getContext()
	 * 使用注意getApplicationContext 不能过的parent  style theme等信息，如用系统Dialog必须传Acitvity Context
	 */
	protected Context appContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Application context, set on attach and null until then.
		appContext = activity.getApplicationContext();
	};

	public void findListView() {};
	public void findGridView() {};

	public void onRelease() {};

	/**
	 * Hooks of the view set-up, which subclasses override: find the widgets, theme the page, bind
	 * the listeners ("slots").
	 */
	public void initWidget() {};
	public void initPageView() {};
	public void bindSlots() {};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns no view, so subclasses that show content must override this.
		return null;
	}

}
