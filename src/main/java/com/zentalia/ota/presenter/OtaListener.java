/*
 * Callbacks the presenter uses for progress updates, successful completion and failure.
 */
package com.zentalia.ota.presenter;

import com.zentalia.ota.config.OtaStatus;
import com.galsaza.model.DeviceItem;

public interface OtaListener {
  void onStatus(OtaStatus s);
  void onComplete(DeviceItem deviceItem);
  void onFailure(OtaStatus s);
}
