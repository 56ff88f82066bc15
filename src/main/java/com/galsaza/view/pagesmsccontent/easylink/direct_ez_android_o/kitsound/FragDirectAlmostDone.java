package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.kitsound;

import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectAlmostDone_Android_O;

/**
 * Direct mode before Android O: the phone goes back to the home network, then the speaker is
 * looked for there.
 */
public class FragDirectAlmostDone extends FragDirectAlmostDone_Android_O {
}
