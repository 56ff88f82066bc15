package com.galsaza.view.pagesdevcenter.device_unity_test;

import androidx.fragment.app.Fragment;

/**
 * The speaker reboot test page. rebootPending is set while a rebooted speaker is awaited; the
 * device manager reports the first speaker that comes back and clears it.
 */
public class FragDevRebootUnitTest extends Fragment {
    public static boolean rebootPending = false;
}
