package com.galsaza.view.pagesmsccontent.easylink.directez3;

import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectConnectSuccess;

/**
 * Direct setup (EZ3) succeeded; done opens the main screen.
 */
public class FragDirectEZ3Success extends FragDirectConnectSuccess {
}
