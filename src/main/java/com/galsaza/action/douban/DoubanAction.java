package com.galsaza.action.douban;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.callback.ServiceCallback;

import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemDouban;

import java.util.Map;

/**
 * Douban FM on a speaker: the speaker signs in itself, so a sign-in hands it a "Douban" queue
 * carrying the account, and its Douban queue tells the sign-in state (MarkSearch) and channels.
 */
public class DoubanAction {

    private static DlnaServiceProvider serviceOf(DeviceItem device) {
        DlnaServiceProvider service = device == null ? null : ServiceManager.getInstance().getService(device.uuid);
        return service != null ? service : WAApplication.instance.getCurrentService();
    }

    /** The speaker's Douban queue, with its sign-in state. */
    public void getLoginState(DeviceItem device, DlnaServiceProvider.DoubanQueueListener listener) {
        DlnaServiceProvider service = serviceOf(device);
        if (service == null) {
            listener.onFailure(new Exception("no speaker"));
            return;
        }
        service.browseDoubanQueue(listener);
    }

    /**
     * Signs the speaker in to Douban, then reads the outcome; page and pageSize are those of the
     * channel list the queue asks for.
     */
    public void login(DeviceItem device, String name, String pwd, int page, int pageSize,
                      final DlnaServiceProvider.DoubanQueueListener listener) {
        final DlnaServiceProvider service = serviceOf(device);
        if (service == null) {
            listener.onFailure(new Exception("no speaker"));
            return;
        }
        SourceItemDouban source = new SourceItemDouban();
        source.Name = "Douban";
        source.Source = "Douban";
        String xml = "<?xml version=\"1.0\" ?><PlayList><ListName>Douban</ListName><ListInfo>"
                + "<SourceName>Douban</SourceName>"
                + "<Login_username>" + PlayListXmlBuilder.XmlEscaper.escape(name) + "</Login_username>"
                + "<Login_password>" + PlayListXmlBuilder.XmlEscaper.escape(pwd) + "</Login_password>"
                + "<MarkSearch>0</MarkSearch><CurrentPage>" + page + "</CurrentPage>"
                + "<TrackNumber>" + pageSize + "</TrackNumber></ListInfo></PlayList>";
        service.createQueueWithCallback(xml, PlayListXmlBuilder.toEmptyPlaylistXml(source), "Douban", 0,
                new ServiceCallback() {
                    @Override
                    public void onSuccess(Map map) {
                        service.browseDoubanQueue(listener);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        listener.onFailure(error);
                    }
                });
    }
}
