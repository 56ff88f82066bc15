package com.galsaza.action.pandora;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DlnaServiceProvider;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.TotalQueue;

/**
 * Reads the current speaker's queues (among them the Pandora stations) for the Pandora page.
 */
public class PandoraLoader {
    /** Told the speaker's address and its queues, or the failure. */
    public interface LoadCallback {
        void onSuccess(String host, TotalQueue container);

        void onFailure(Throwable error);
    }

    public void load(final LoadCallback cb) {
        DlnaServiceProvider service = WAApplication.instance.getCurrentService();
        final DeviceItem device = WAApplication.instance.currentDevice;
        if (service == null || device == null) {
            cb.onFailure(new Exception("no current speaker"));
            return;
        }
        service.browseTotalQueue(new DlnaServiceProvider.TotalQueueListener() {
            @Override
            public void onSuccess(TotalQueue queues) {
                cb.onSuccess(device.IP, queues);
            }

            @Override
            public void onFailure(Throwable error) {
                cb.onFailure(error);
            }
        });
    }
}
