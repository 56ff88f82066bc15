/*
 * Base fragment for light-control pages. It listens to MenuSlideManager from onCreate until
 * onDestroy, and it keeps one root view across view re-creations. Subclasses supply getLayoutId
 * and override the initViews, setListeners and afterViewCreated hooks. onCreateView calls those
 * hooks in that order every time it runs.
 */
package com.galsaza.view.pagesmsccontent.lightctrl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galsaza.model.menuslide.MenuSlideManager;

import java.util.Observable;
import java.util.Observer;

public class FragLightControllerBase extends Fragment implements Observer
{

    protected View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The observer stays registered for the whole fragment lifetime, so update may be called
        // while no view exists.
        MenuSlideManager.getInstance().addObserver(FragLightControllerBase.this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MenuSlideManager.getInstance().deleteObserver(FragLightControllerBase.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (null == rootView)
        {
            rootView = inflater.inflate(getLayoutId(), null);
        } else
        {
            // A reused root view may still be attached to the previous container, and a View can
            // have only one parent, so it is detached before being returned again.
            if (rootView.getParent() != null)
            {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // These hooks run on every onCreateView, including when rootView is reused, so subclass
        // setup here is repeated each time.
        initViews();
        setListeners();
        afterViewCreated();

        return rootView;

    }

    public void initViews()
    {

    }

    public void setListeners()
    {
    }

    public void afterViewCreated()
    {

    }

    /**
     * Subclasses must override this, because the base returns 0 and that is passed straight to
     * inflate.
     */
    public int getLayoutId()
    {
        return 0;
    }

    @Override
    public void update(Observable observable, Object data)
    {
    }
}
