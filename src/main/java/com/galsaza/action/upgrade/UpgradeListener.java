package com.galsaza.action.upgrade;

/**
 * Told how an upgrade started by {@link SilentUpgradeAction#start} goes.
 */
public interface UpgradeListener {
    void onPrepare();

    void onStart();

    void onStartFailed();

    void onProgress(UpgradeStatus status, String desc);

    void onUpdateFailed(UpgradeStatus status, String message);

    void onTimeout();

    void onCompleted();
}
