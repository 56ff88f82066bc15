package com.galsaza.action.pandora;

import com.galsaza.app.WAApplication;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.callback.ServiceCallback;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemPandora;
import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;

import java.util.Map;

/**
 * Pandora on the current speaker: the speaker signs in itself, so a sign-in hands it a "Pandora"
 * queue carrying the account, and its Pandora queue tells the sign-in state (MarkSearch).
 */
public class PandoraAction {
    /** Told the speaker's Pandora queue after a sign-in (a SourceItemPandora), or the failure. */
    public interface LoginCallback {
        void onSuccess(Object t);

        void onFailure(Throwable t);
    }

    /** The speaker's Pandora queue, with its sign-in state. */
    public void getLoginState(DlnaServiceProvider.PandoraQueueListener listener) {
        DlnaServiceProvider service = WAApplication.instance.getCurrentService();
        if (service == null) {
            listener.onFailure(new Exception("no current speaker"));
            return;
        }
        service.browsePandoraQueue(listener);
    }

    /** The queue XML that hands the speaker the Pandora account. */
    static String loginXml(String name, String pwd, String proxy) {
        return "<?xml version=\"1.0\" ?><PlayList><ListName>Pandora</ListName><ListInfo>"
                + "<SourceName>Pandora</SourceName>"
                + "<Login_username>" + PlayListXmlBuilder.XmlEscaper.escape(name) + "</Login_username>"
                + "<Login_password>" + PlayListXmlBuilder.XmlEscaper.escape(pwd) + "</Login_password>"
                + "<Http_proxy>" + PlayListXmlBuilder.XmlEscaper.escape(proxy) + "</Http_proxy>"
                + "<MarkSearch>0</MarkSearch><TrackNumber>0</TrackNumber></ListInfo></PlayList>";
    }

    /** Signs the speaker in to Pandora (proxy "host:port" or empty), then reads the outcome. */
    public void login(String name, String pwd, String proxy, final LoginCallback cb) {
        final DlnaServiceProvider service = WAApplication.instance.getCurrentService();
        if (service == null) {
            cb.onFailure(new Exception("no current speaker"));
            return;
        }
        SourceItemPandora source = new SourceItemPandora();
        source.Name = "Pandora";
        source.Source = "Pandora";
        String emptyXml = PlayListXmlBuilder.toEmptyPlaylistXml(source);
        service.createQueueWithCallback(loginXml(name, pwd, proxy == null ? "" : proxy), emptyXml, "Pandora", 0,
                new ServiceCallback() {
                    @Override
                    public void onSuccess(Map map) {
                        service.browsePandoraQueue(new DlnaServiceProvider.PandoraQueueListener() {
                            @Override
                            public void onSuccess(SourceItemPandora queue) {
                                cb.onSuccess(queue);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                cb.onFailure(error);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        cb.onFailure(error);
                    }
                });
    }
}
