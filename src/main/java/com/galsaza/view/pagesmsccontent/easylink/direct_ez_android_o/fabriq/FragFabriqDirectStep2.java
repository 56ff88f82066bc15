package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.fabriq;

import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectSetup_Android_O;

/**
 * Second step of fabriq direct setup: the speaker network step.
 */
public class FragFabriqDirectStep2 extends FragDirectSetup_Android_O {
}
