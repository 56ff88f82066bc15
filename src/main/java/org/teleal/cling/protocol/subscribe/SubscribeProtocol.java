package org.teleal.cling.protocol.subscribe;

import java.net.URI;
import java.net.URL;
import java.util.logging.Logger;

import com.galsaza.action.log.LogHelper;
import org.jupnp.UpnpService;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.gena.IncomingSubscribeResponseMessage;
import org.jupnp.model.message.header.CallbackHeader;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.protocol.sync.SendingSubscribe;
import org.jupnp.transport.RouterException;

/**
 * Sends the subscribe request for one subscription and reports each outcome back to that
 * subscription as a task run on the registry listener executor.
 */
public class SubscribeProtocol extends SendingSubscribe {
   private static final Logger logger = Logger.getLogger(SubscribeProtocol.class.getName());
   protected final RemoteGENASubscription subscription;

   /**
    * The request message (with the callback URLs of the stream servers on the interface the
    * device was discovered on) is built by the superclass before the field is set.
    */
   public SubscribeProtocol(final UpnpService upnpService, final RemoteGENASubscription subscription) throws RouterException {
      super(upnpService, subscription, upnpService.getRouter().getActiveStreamServers(
              subscription.getService().getDevice().getIdentity().getDiscoveredOnLocalAddress()));
      this.subscription = subscription;
   }

   /**
    * Synchronized so one instance never has two requests in flight. Returns null when no callback
    * URL exists or no response came back. Otherwise it returns the wrapped response, even on
    * failure.
    */
   @Override
   protected synchronized IncomingSubscribeResponseMessage executeSync() throws RouterException {
      String subURL = getInputMessage().getUri().toString();
      CallbackHeader callbackHeader = getInputMessage().getHeaders().getFirstHeader(UpnpHeader.Type.CALLBACK, CallbackHeader.class);
      // Only log the subscribe attempt when a callback URL is present
      if (callbackHeader != null && callbackHeader.getValue() != null && callbackHeader.getValue().size() > 0) {
         URL callbackURL = callbackHeader.getValue().get(0);
         LogHelper.info("Subscribe", "SendingSubscribe:executeSync:eventURL=" + subURL + ",callback=" + callbackURL +":subscribe ++++");
      }
      // With no callback URLs nothing is sent; the subscription is told through onNoCallbackUrls.
      if (!getInputMessage().hasCallbackURLs()) {
         LogHelper.warn("Subscribe", "SendingSubscribe:executeSync: Subscribe failed, no active local callback URLs available");
         getUpnpService().getConfiguration().getRegistryListenerExecutor().execute(() -> onNoCallbackUrls());
         return null;
      }

      // Host and path feed only the log lines below.
      URI uri = getInputMessage().getOperation().getURI();
      String ip = uri.getHost();
      String servicePath = uri.getPath();

      IncomingSubscribeResponseMessage response =null;
      try {
         // Paired with the unregister call in the finally block, so it also runs if send throws or the
         // null-response branch returns early.
         getUpnpService().getRegistry().registerPendingRemoteSubscription(subscription);
         StreamResponseMessage streamResponse = getUpnpService().getRouter().send(getInputMessage());
         LogHelper.debug("Subscribe", "SendingSubscribe:executeSync: Sub response : " + streamResponse);

         if (streamResponse == null) {
            LogHelper.error("Subscribe", "SendingSubscribe:executeSync: IP=" + ip + ",service=" + servicePath + ":subscribe failed no response receive");
            getUpnpService().getConfiguration().getRegistryListenerExecutor().execute(() -> onNoResponse());
            return null;
         }

         response = new IncomingSubscribeResponseMessage(streamResponse);
         // The status check comes first, so the header check only runs for responses
         // whose status passed.
         if (streamResponse.getOperation().isFailed()) {
            LogHelper.error("Subscribe", "SendingSubscribe:executeSync: IP=" + ip + ",service=" + servicePath + ":subscribe failed : "+streamResponse);
            final IncomingSubscribeResponseMessage finalResponse = response;
            getUpnpService().getConfiguration().getRegistryListenerExecutor().execute(() -> onSubscribeFailed(finalResponse));
         } else if (response.isValidHeaders()) {
            LogHelper.info("Subscribe", "SendingSubscribe:executeSync: IP=" + ip + ",service=" + servicePath + ":subscribe success ----");
            // Values from the response are stored on the subscription before it is passed to
            // the registry, and establish() is scheduled last.
            subscription.setSubscriptionId(response.getSubscriptionId());
            subscription.setActualSubscriptionDurationSeconds(response.getSubscriptionDurationSeconds());
            getUpnpService().getRegistry().addRemoteSubscription(subscription);
            getUpnpService().getConfiguration().getRegistryListenerExecutor().execute(subscription::establish);
         } else {
            LogHelper.error("Subscribe", "SendingSubscribe:executeSync: IP=" + ip + ",service=" + servicePath + ":subscribe failed : invalid response headers");
            final IncomingSubscribeResponseMessage finalResponse1 = response;
            getUpnpService().getConfiguration().getRegistryListenerExecutor().execute(() -> onInvalidResponse(finalResponse1));
         }
      } finally {
         getUpnpService().getRegistry().unregisterPendingRemoteSubscription(subscription);
      }
      // Non-null here even for failed or invalid responses, so callers cannot treat non-null as
      // success.
      return response;
   }

   /**
    * Outcomes without a response report null; the two below pass the response's operation instead.
    */
   private void onNoCallbackUrls(){
      subscription.fail(null);
   }

   private void onNoResponse(){
      subscription.fail(null);
   }

   private void onSubscribeFailed(IncomingSubscribeResponseMessage response){
      subscription.fail(response.getOperation());
   }

   private void onInvalidResponse(IncomingSubscribeResponseMessage response){
      subscription.fail(response.getOperation());
   }
}
