package com.galsaza.view.pagesdevconfig;

/**
 * A speaker's state in the forced upgrade list: whether it needs the upgrade, its progress
 * (0-100), its state (1 waiting, 2 upgrading, 3 failed, 4 done), its name and its current and
 * target firmware versions.
 */
public class UpdateInfo {
    public boolean needUpdate = false;
    public int progress = 0;
    public int state = 0;
    public String deviceName = "";
    public String currentVersion = "";
    public String destVersion = "";
}
