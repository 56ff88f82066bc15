package com.galsaza.view.pagesmsccenter;

/**
 * The newer now-playing panel; it records whether it is the one on screen, which the main screen
 * asks when Back is pressed.
 */
public class NewPlayControlFragment extends PlayControlFragment {

    /** Whether the panel is shown to the user. */
    public static boolean isVisible = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    public void onPause() {
        isVisible = false;
        super.onPause();
    }
}
