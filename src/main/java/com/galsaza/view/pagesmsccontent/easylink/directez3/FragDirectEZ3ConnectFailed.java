package com.galsaza.view.pagesmsccontent.easylink.directez3;

import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectConnectFailed_Android_O;

/**
 * Direct setup (EZ3) failed; try again starts from the speaker network step.
 */
public class FragDirectEZ3ConnectFailed extends FragDirectConnectFailed_Android_O {
}
