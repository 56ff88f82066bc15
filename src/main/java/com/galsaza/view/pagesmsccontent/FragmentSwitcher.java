/*
 * Static helpers that run fragment transactions on an activity's support FragmentManager.
 * replaceFragment and addFragment each build one transaction and optionally push it onto the back
 * stack; popBackStack and clearBackStack undo such entries. switchFragment keeps one shared static
 * currentFragment across all activities, hiding it and showing or adding the new fragment.
 * styleRefreshLayout applies ThemeColors to a pull-to-refresh layout.
 */
package com.galsaza.view.pagesmsccontent;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.galsaza.AudioCast.R;

import config.ThemeColors;

public class FragmentSwitcher
{
	/**
	 * Starts as a fresh Fragment that is never added, so the first switchFragment call has nothing
	 * to hide; afterwards it holds the last fragment shown.
	 */
	static Fragment currentFragment = new Fragment();

	/*
	 * 替换Fragment 用法与addFragment()相同
	 */
	public static void replaceFragment(FragmentActivity ownerActivity, final int containerViewId,
			final Fragment fragment, boolean isControl)
	{
		if (ownerActivity == null)
			return;
		final FragmentManager fragmentManager = ownerActivity.getSupportFragmentManager();
		if (fragmentManager == null)
			return;
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (fragmentTransaction == null)
		{
			return;
		}			
		fragmentTransaction.replace(containerViewId, fragment);
		// With isControl the replace becomes a back-stack entry, so a back press or popBackStack
		// restores the previous fragment; without it the change cannot be popped.
		if (isControl)
			fragmentTransaction.addToBackStack((String) null);
		// commit only schedules the transaction, so the fragment is not in the container until the
		// manager runs pending work.
		fragmentTransaction.commit();
	}

	/**
	 * 增加Fragment
	 * 
	 * @param fragment
	 *            : 自定义的Fragment对象
	 * @param containerViewId
	 *            : 要填充Fragment的id控件 如:R.id
	 */
	public static void addFragment(FragmentActivity ownerActivity, final int containerViewId, final Fragment fragment,
			boolean isControl)
	{
		if (ownerActivity == null)
			return;
		final FragmentManager fragmentManager = ownerActivity.getSupportFragmentManager();
		if (fragmentManager == null)
			return;
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (fragmentTransaction == null)
		{
			return;
		}			
		// Unlike replace, add stacks the fragment over whatever the container already holds.
		fragmentTransaction.add(containerViewId, fragment);
		if (isControl)
			fragmentTransaction.addToBackStack((String) null);
		fragmentTransaction.commit();
	}

	public static void popBackStack(FragmentActivity ownerActivity)
	{			
		if (ownerActivity == null)
			return;
		if (ownerActivity.getSupportFragmentManager() == null)
			return;
		// Pops only the top entry, and asynchronously.
		ownerActivity.getSupportFragmentManager().popBackStack();
	}

	/**
	 * Unlike the other helpers, the activity must not be null here. The loop runs while the stack
	 * has entries and stops at its first exception, so a throwing call cannot make it spin. Only
	 * if it left entries is one pop of the whole stack enqueued.
	 */
	public static synchronized void clearBackStack(FragmentActivity ownerActivity)
	{			
		FragmentManager fm = ownerActivity.getSupportFragmentManager();
		if (fm == null)
			return;
		while (fm != null && fm.getBackStackEntryCount() > 0)
		{
			try
			{
				fm.popBackStackImmediate();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}
		}

		if (fm != null && fm.getBackStackEntryCount() > 0)
		{
			try
			{
				fm.popBackStack((String) null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void resetCtMenu(FragmentActivity ownerActivity)
	{
		FragMenuContentCT.clearContentViews(ownerActivity);
	}

	public static void styleRefreshLayout(View view)
	{
		if (view != null)
		{
			// Views without a refresh_view child are left untouched; one with that id is cast, so
			// it must be a PullToRefreshLayout.
			View foo = view.findViewById(R.id.refresh_view);
			if (foo != null)
			{
				PullToRefreshLayout refresh_lay = (PullToRefreshLayout) foo;
				// Colors are read on each call, so calling again after a theme change picks up new
				// values.
				int mebg = ThemeColors.colorContentBg;
				int txtColor = ThemeColors.colorText;
				refresh_lay.setLoadStateTextViewColor(txtColor);
				refresh_lay.setRefreshStateTextViewColor(txtColor);
				refresh_lay.setLoadmoreViewBackground(new ColorDrawable(mebg));
				refresh_lay.setRefreshingViewBackground(new ColorDrawable(mebg));
				refresh_lay.requestLayout();
			}
		}
	}

	public static void reservedHookA()
	{
		return;
	}

	public static void switchFragment(FragmentActivity ownerActivity , Fragment newFragment , int contentViewId)
	{
		if (newFragment == null)
		{
			return;
		}
		if (ownerActivity == null)
			return;
		// Re-selecting the shown instance is a no-op, so no empty transaction is committed.
		if (newFragment == currentFragment) return;
		FragmentManager fm = ownerActivity.getSupportFragmentManager();
		if (fm == null)
			return;
		final FragmentTransaction fragmentTransaction = fm.beginTransaction();
		if(fragmentTransaction == null)
			return;
		// Hides the previous fragment only if it belongs to this manager; the initial placeholder
		// or a fragment from another activity is skipped.
		if (currentFragment.getFragmentManager() == fm)
			fragmentTransaction.hide(currentFragment);
		// Updated before commit, so the next call compares against the new fragment even if this
		// transaction has not run yet.
		currentFragment = newFragment;
		if (newFragment.isAdded())
		{
			// commitAllowingStateLoss lets the switch go through after the activity saved its
			// state, at the cost of this change possibly not being restored.
			fragmentTransaction.show(newFragment).commitAllowingStateLoss();
		}
		else
		{			
			fragmentTransaction.add(contentViewId, newFragment).show(newFragment).commitAllowingStateLoss();
		}
	}
	
	public static void hideFragment(FragmentActivity ownerActivity , Fragment newFragment)
	{
	}

	public static void clearCurrentFragment(FragmentActivity ownerActivity)
	{
		return;
	}
}
