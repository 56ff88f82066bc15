package org.teleal.cling.protocol.subscribe;

import java.net.URI;
import java.net.URL;
import java.util.logging.Logger;

import com.galsaza.action.log.LogHelper;
import org.teleal.cling.UpnpService;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;

/**
 * Sends the subscribe request for one subscription and reports each outcome back to that
 * subscription as a task run through a().a().m().
 */
public class SubscribeProtocol extends org.teleal.cling.protocol.j {
   private static final Logger logger = Logger.getLogger(SubscribeProtocol.class.getName());
   protected final org.teleal.cling.model.gena.c subscription;

   /**
    * Delegates to executeSync, so both entry points share its locking and outcome handling.
    */
   @Override
   protected org.teleal.cling.model.message.d e() {
      return executeSync();
   }

   /**
    * The request message is built before the field is set, so the superclass only ever sees the
    * message, never this.subscription.
    */
   public SubscribeProtocol(final UpnpService upnpService, final org.teleal.cling.model.gena.c subscription) {
      super(upnpService, new org.teleal.cling.model.message.c.h(subscription, subscription.a(upnpService.e().a(((RemoteDeviceIdentity)subscription.c().k().a()).f()),
              upnpService.a().l())));
      this.subscription = subscription;
   }

   /**
    * Synchronized so one instance never has two requests in flight. Returns null when no callback
    * URL exists or no response came back. Otherwise it returns the wrapped response, even on
    * failure.
    */
   protected synchronized org.teleal.cling.model.message.c.c executeSync() {
      String subURL = ((org.teleal.cling.model.message.c.h)c()).D_().toString();
      org.teleal.cling.model.message.header.a callbackHeader = ((org.teleal.cling.model.message.c.h)c()).c();
      // Only log the subscribe attempt when a callback URL is present
      if (callbackHeader != null && callbackHeader.d() != null && callbackHeader.d().size() > 0) {
         URL callbackURL = (URL) callbackHeader.d().get(0);
         LogHelper.info("Subscribe", "SendingSubscribe:executeSync:eventURL=" + subURL + ",callback=" + callbackURL +":subscribe ++++");
      }
      // With no callback URLs nothing is sent; the subscription is told through onNoCallbackUrls.
      if (!((org.teleal.cling.model.message.c.h)c()).b()) {
         LogHelper.warn("Subscribe", "SendingSubscribe:executeSync: Subscribe failed, no active local callback URLs available");
         a().a().m().execute(() -> onNoCallbackUrls());
         return null;
      }

      // Host and path feed only the log lines below.
      URI uri = ((org.teleal.cling.model.message.c.h) c()).l().d();
      String ip = uri.getHost();
      String servicePath = uri.getPath();

      org.teleal.cling.model.message.c.c response =null;
      try {
         // Paired with f() in the finally block, so f() also runs if send throws or the
         // null-response branch returns early.
         a().d().e();
         org.teleal.cling.model.message.d streamResponse = a().e().send(c());
         LogHelper.debug("Subscribe", "SendingSubscribe:executeSync: Sub response : " + streamResponse);

         if (streamResponse == null) {
            LogHelper.error("Subscribe", "SendingSubscribe:executeSync: IP=" + ip + ",service=" + servicePath + ":subscribe failed no response receive");
            a().a().m().execute(() -> onNoResponse());
            return null;
         }

         response = new org.teleal.cling.model.message.c.c(streamResponse);
         // The status check comes first, so the header check response.a() only runs for responses
         // whose status passed.
         if (streamResponse.l().d()) {
            LogHelper.error("Subscribe", "SendingSubscribe:executeSync: IP=" + ip + ",service=" + servicePath + ":subscribe failed : "+streamResponse);
            final org.teleal.cling.model.message.c.c finalResponse = response;
            a().a().m().execute(() -> onSubscribeFailed(finalResponse));
         } else if (response.a()) {
            LogHelper.info("Subscribe", "SendingSubscribe:executeSync: IP=" + ip + ",service=" + servicePath + ":subscribe success ----");
            // Values from the response are stored on the subscription before it is passed to
            // a().d().a(), and j is scheduled last.
            subscription.a(response.b());
            subscription.b(response.c());
            a().d().a(subscription);
            a().a().m().execute(subscription::j);
         } else {
            LogHelper.error("Subscribe", "SendingSubscribe:executeSync: IP=" + ip + ",service=" + servicePath + ":subscribe failed : invalid response headers");
            final org.teleal.cling.model.message.c.c finalResponse1 = response;
            a().a().m().execute(() -> onInvalidResponse(finalResponse1));
         }
      } finally {
         a().d().f();
      }
      // Non-null here even for failed or invalid responses, so callers cannot treat non-null as
      // success.
      return response;
   }

   /**
    * Outcomes without a response report null; the two below pass the response's l() value instead.
    */
   private void onNoCallbackUrls(){
      subscription.b(null);
   }

   private void onNoResponse(){
      subscription.b(null);
   }

   private void onSubscribeFailed(org.teleal.cling.model.message.c.c response){
      subscription.b(response.l());
   }

   private void onInvalidResponse(org.teleal.cling.model.message.c.c response){
      subscription.b(response.l());
   }
}
