package com.galsaza.action.vtuner;

import com.galsaza.model.vtuner.VTunerBaseItem;

import java.util.List;

/**
 * Told the entries of a vTuner search or directory, or the failure.
 */
public interface VTunerSearchCallback {
    void onSuccess(List<VTunerBaseItem> lst);

    void onFailure(Throwable e);
}
