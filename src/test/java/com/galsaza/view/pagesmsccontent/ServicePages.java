package com.galsaza.view.pagesmsccontent;

import static com.galsaza.service.DiscoveryJobTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.service.DiscoveryJobTest;
import com.galsaza.service.UpnpDeviceManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import standin.speaker.LoopbackSpeaker;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * A user's steps on the main screen for the music services' job tests: open a service from the
 * side menu, read the page shown, type, tap a text or a list row, search through the page's
 * search popup.
 */
public final class ServicePages {

    public final MusicContentPagersActivity activity;
    private static ServiceController<?> upnp;

    public ServicePages() throws Exception {
        activity = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        idle(1);
    }

    /**
     * The speaker on the network, taking the queue that a tapped item makes (CreateQueue,
     * PlayQueueWithIndex) with its own PlayQueue, and found by the app's own discovery, as {@link #found}.
     */
    public static LoopbackSpeaker online(LoopbackSpeaker speaker) throws Exception {
        return found(speaker);
    }

    /**
     * The speaker on the network once the app's own discovery (its UPnP service bound as at start)
     * has listed it; the main screen then makes it the current one. A speaker found again is taken
     * off the list until its status is read anew, so its item is the one listed once it is back.
     */
    public static LoopbackSpeaker found(LoopbackSpeaker speaker) throws Exception {
        upnp = DiscoveryJobTest.onTheNetwork(speaker);
        assertTrue(waitFor(() -> (speaker.deviceItem = UpnpDeviceManager.getInstance().findDeviceByUuid(speaker.udn)) != null));
        return speaker;
    }

    /** The speaker gone from the network again, and the app's UPnP service with it. */
    public static void offline(LoopbackSpeaker speaker) {
        WAApplication.instance.pauseServices();
        speaker.stop();
        upnp.destroy();
        UpnpDeviceManager.getInstance().clearDevices();
        System.clearProperty("audiocast.speaker.port");
    }

    /** Lets the main looper and the stand-ins' threads run for about the given seconds. */
    public static void idle(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Taps the side menu's row of the given title. */
    public ServicePages menu(String title) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        View row = (View) find(root, title).getParent();
        row.findViewById(R.id.vlayout).performClick();
        idle(1.5);
        return this;
    }

    /** The page shown, laid out on a 1080x1920 screen. */
    public View page() {
        View page = activity.getSupportFragmentManager().findFragmentById(R.id.vfrag).getView();
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1080, 1920);
        return page;
    }

    /** The visible text of the page shown, one view a line. */
    public String text() {
        return text(page());
    }

    /** The visible text of view, one view a line, in the order they are laid out. */
    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        text(view, sb);
        return sb.toString();
    }

    private static void text(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            text(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The visible text of the dialog shown last. */
    public static String dialog() {
        StringBuilder sb = new StringBuilder();
        text(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    public ServicePages type(int id, String text) {
        ((EditText) page().findViewById(id)).setText(text);
        return this;
    }

    public ServicePages click(int id) throws Exception {
        page().findViewById(id).performClick();
        idle(1.5);
        return this;
    }

    /** Taps the row at the index of the page's list with the id. */
    public ServicePages item(int listId, int index) throws Exception {
        View view = page().findViewById(listId);
        AdapterView<?> list = view instanceof AdapterView ? (AdapterView<?>) view
                : (AdapterView<?>) ((com.pulltorefresh.library.view.PullToRefreshBase<?>) view).getRefreshableView();
        View row = list.getAdapter().getView(index, null, (ViewGroup) list);
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, index, list.getItemIdAtPosition(index));
        }
        idle(1.5);
        return this;
    }

    /** Taps the view showing the text, or the row of a list that shows it. */
    public ServicePages tap(String text) throws Exception {
        View page = page();
        View v = find(page, text);
        if (v == null) {
            tapRow(page, text);
        } else {
            while (!v.isClickable() && !v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
                v = (View) v.getParent();
            }
            if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
            } else {
                v.performClick();
            }
        }
        idle(1.5);
        return this;
    }

    private static void tapRow(View v, String text) {
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, (ViewGroup) list);
                if (find(row, text) != null) {
                    if (row.hasOnClickListeners()) {
                        row.performClick();
                    } else {
                        list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    }
                    return;
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            tapRow(((ViewGroup) v).getChildAt(i), text);
        }
    }

    /** Types the keyword into the page's open search popup and taps its Search button. */
    public ServicePages search(String keyword) throws Exception {
        ViewGroup box = (ViewGroup) popup().getContentView();
        ((EditText) ((ViewGroup) box.getChildAt(1)).getChildAt(0)).setText(keyword);
        find(box, "Search").performClick();
        idle(1.5);
        return this;
    }

    /** Taps the entry with the title in the page's open options popup. */
    public ServicePages option(String title) throws Exception {
        idle(1);
        View entry = find(popup().getContentView(), title);
        while (!(entry.getParent() instanceof AdapterView)) {
            entry = (View) entry.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) entry.getParent();
        int position = list.getPositionForView(entry);
        list.performItemClick(entry, position, list.getItemIdAtPosition(position));
        idle(1.5);
        return this;
    }

    private PopupWindow popup() throws Exception {
        Object page = activity.getSupportFragmentManager().findFragmentById(R.id.vfrag);
        for (Class<?> c = page.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (PopupWindow.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    PopupWindow popup = (PopupWindow) f.get(page);
                    if (popup != null && popup.isShowing()) {
                        return popup;
                    }
                }
            }
        }
        throw new AssertionError("no popup open");
    }

    /** The last visible view, in drawing order, whose text is the given text. */
    public static View find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText()) ? v : null;
    }
}
