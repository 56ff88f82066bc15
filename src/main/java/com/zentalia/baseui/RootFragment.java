/*
 * Container fragment that inflates frag_root. Once its activity is created, it adds the fragment
 * given to setContentFragment as a child with a back-stack entry, unless that fragment is already
 * added; the lifecycle callbacks log their own names.
 */
package com.zentalia.baseui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zentalia.lpmsrecyclerview.R;

public class RootFragment extends Fragment {
    private BaseFragment contentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("RootFragment", "onCreate...");
        super.onCreate(savedInstanceState);
    }

    public void setContentFragment(BaseFragment contentFragment){
        this.contentFragment = contentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("RootFragment", "onCreateView...");
        // Inflating without a parent means layout_ attributes on the layout's root element are
        // ignored.
        View rootView = inflater.inflate(R.layout.frag_root, null, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.e("RootFragment", "onActivityCreated...");
        super.onActivityCreated(savedInstanceState);
        // A null contentFragment passes this test, but addChildFragment then returns at once and
        // adds nothing, so setContentFragment must be called before onActivityCreated.
        if (contentFragment == null || !contentFragment.isAdded()) {
            FragmentNavigator.addChildFragment(this, contentFragment, true);
        }
    }

    @Override
    public void onDestroy() {
        Log.e("RootFragment", "onDestroy...");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.e("RootFragment", "onResume...");
        super.onResume();
    }
}
