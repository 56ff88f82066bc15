/*
 * Traces dialog fragments. The lifecycle callbacks tag a dialog's root view with the popup name
 * and, 600 ms later, read a tagged view id and value from that view to build a TraceEvent of type
 * 4 with a sequence number. dispatchEvent passes events to the TraceManager's event handler. Until
 * the manager is initialised it queues them, up to 500, and it flushes the queue on the first
 * dispatch after initialisation. Sequence numbers come from one class-wide counter, and the screen
 * size is cached in static fields.
 */
package com.ximalaya.ting.android.xmtrace;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galsaza.AudioCast.R;
import com.ximalaya.ting.android.time.TimeProvider;
import com.ximalaya.ting.android.xmtrace.log.StringUtils;
import com.ximalaya.ting.android.xmtrace.model.TraceEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.annotation.Aspect;

@Aspect
public class PopupTraceAspect {
    /**
     * Set only by updateScreenSize; both stay 0 until it is called with a usable context.
     */
    public static int screenWidth;
    public static int screenHeight;
    // Events created before the trace manager is initialised are queued here
    private static List<TraceEvent> pendingEvents = new ArrayList<>();
    /**
     * Guarded by the class lock in nextSequence.
     */
    private static long sequence = 0;
    static WeakReference<SeekBar> seekBarRef = null;
    static Integer seekStartValue = null;
    static Integer seekEndValue = null;
    private static LruCache<String, Object> objectCache = new LruCache<>(10);
    private static long lastTime = 0;
    private FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            super.onFragmentDestroyed(fm, f);
            // Unregisters after the first fragment of any kind is destroyed, so that
            // FragmentManager no longer reports later dialogs to this callback.
            fm.unregisterFragmentLifecycleCallbacks(PopupTraceAspect.this.fragmentCallbacks);
        }

        @Override
        public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
            super.onFragmentActivityCreated(fm, f, savedInstanceState);
            // Only DialogFragment instances are tagged and reported.
            if (!(f instanceof DialogFragment)) {
                return;
            }
            android.view.View view = f.getView();
            final String popupName = PopupTraceAspect.this.getPopupName(f);
            if (view != null) {
                // The tag goes on the root view, where the delayed lookup in scheduleTagReport
                // starts.
                view = view.getRootView();
                view.setTag(R.id.trace_id_key_pop_class_name, popupName);
            }
            PopupTraceAspect.scheduleTagReport(f, view, popupName);
        }
    };

    /**
     * An anonymous class has an empty simple name, so the code falls back to its superclass's name
     * (an anonymous DialogFragment subclass yields "DialogFragment") and then to "pop".
     */
    private String getPopupName(Object object) {
        String popupName = object.getClass().getSimpleName();
        if (TextUtils.isEmpty(popupName)) {
            if (object.getClass().getSuperclass() != null) {
                popupName = object.getClass().getSuperclass().getSimpleName();
                if (!TextUtils.isEmpty(popupName)) {
                    return popupName;
                }
            }
            return "pop";
        }
        return popupName;
    }

    public static void updateScreenSize(Context context) {
        if (context == null || context.getResources() == null) {
            return;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    private static boolean canDispatch() {
        // Always true before initialisation, so events can be queued; after initialisation it
        // depends only on whether tracing is enabled.
        return !TraceManager.getInstance().isInitDone() || TraceManager.getInstance().isTraceEnabled();
    }

    /**
     * Posts the lookup to the view's message queue, so it runs 600 ms after the callback returns.
     * Nothing is reported when there is no root view or the lookup finds no view id.
     */
    private static void scheduleTagReport(final Object object, final android.view.View rootView, final String popupName) {
        if (rootView == null) {
            return;
        }
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first element is the view id string; the second is passed unchanged as
                // TraceEvent.create's first argument.
                Object[] found = StringUtils.findTagValues(rootView, popupName);
                String viewId = (String) found[0];
                if (TextUtils.isEmpty(viewId)) {
                    return;
                }
                // The sequence number is taken when the event is built, so queued events keep
                // their creation order.
                TraceEvent event = TraceEvent.create(found[1], viewId, 4, PopupTraceAspect.nextSequence());
                PopupTraceAspect.dispatchEvent(event);
            }
        }, 600L);
    }

    /**
     * Before initialisation the event is only queued, to be sent when the queue is flushed. After
     * initialisation, queued events are flushed ahead of the new one, and the queue is cleared
     * even when nothing was sent.
     */
    private static void dispatchEvent(final TraceEvent event) {
        TraceManager traceManager = TraceManager.getInstance();
        if (!traceManager.isInitDone()) {
            queueEvent(event);
            return;
        } else {
            if (canDispatch() && traceManager.getEventHandler() != null) {
                for (int index = 0; index < pendingEvents.size(); index++) {
                    TraceEvent existingEvent = pendingEvents.get(index);
                    traceManager.getEventHandler().sendMessage(traceManager.getEventHandler().obtainMessage(TraceManager.EventHandler.MSG_PROCESS_EVENT2, existingEvent));
                }
            }
            pendingEvents.clear();
        }
        // After initialisation, the new event follows the flushed ones on the same handler, which
        // keeps their order. A copy of its attributes, with step, viewId and time added, is also
        // tracked as a clickEvent, and event.mAttrs itself is left unchanged.
        if (canDispatch() && traceManager.getEventHandler() != null) {
            traceManager.getEventHandler().sendMessage(traceManager.getEventHandler().obtainMessage(TraceManager.EventHandler.MSG_PROCESS_EVENT2, event));
            if (event.mAttrs != null) {
                Map attrs = new HashMap<>();
                for (Map.Entry entry : event.mAttrs.entrySet()) {
                    attrs.put(entry.getKey(), entry.getValue());
                }
                attrs.put("step", "sendEvent");
                attrs.put("viewId", event.getViewId());
                attrs.put("time", "" + TimeProvider.currentTimeMillis());
                TraceManager.getInstance().track("clickEvent", "click", attrs);
            }
        }
    }

    private static void queueEvent(TraceEvent event) {
        // Once 500 events are queued, later ones are dropped without evicting older entries.
        if (pendingEvents.size() >= 500) {
            return;
        }
        pendingEvents.add(event);
    }

    /**
     * Returns the value before incrementing, so the first call returns 0.
     */
    public static long nextSequence() {
        synchronized (PopupTraceAspect.class) {
            return sequence++;
        }
    }
}
