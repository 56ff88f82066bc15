package com.galsaza.utils.appupdate;

/**
 * The EventBus event that a newer app version is out: its version code, whether the user must
 * upgrade, and where to get it.
 */
public class ForceUpgradeEvent {
    public int versionCode = -1;
    public boolean forceUpgrade = false;
    public String upgradeUrl;
}
