/*
 * Drives the app's information screens in Robolectric and checks what they show and where their
 * taps lead. Screens are reached as a user would: each test builds the main screen, taps a menu or
 * settings row, then uses `started` to pull that screen's intent from the recorded launches and
 * builds the activity from it. Tests that bring a loopback speaker online through
 * `ServicePages.found` keep it in `speaker`, so `tearDown` can take it and the app's UPnP service
 * offline again.
 */
package com.galsaza.view.pagesmsccontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.action.PrivacyPolicyStatus;
import com.galsaza.view.pagesdevcenter.local.LocalSettingActivity;
import com.galsaza.view.pagesmsccontent.help.HelpMainActivity;
import com.galsaza.view.pagesmsccontent.thingstotry.FragThingsToTry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.speaker.LoopbackSpeaker;

/**
 * The information pages: privacy policy, impressum and declaration, help, things to try.
 */
@RunWith(RobolectricTestRunner.class)
public class InformationPagesJobTest {

    /**
     * Stays null in tests that need no speaker; JUnit makes a new instance per test, so a value
     * never carries over.
     */
    private LoopbackSpeaker speaker;

    @After
    public void tearDown() {
        // Only the help tests call `found`, so only they have discovery state for `offline` to
        // stop and clear.
        if (speaker != null) {
            ServicePages.offline(speaker);
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next screen that activity started of this class, past the others it started. */
    private static Intent started(android.app.Activity activity, Class<?> screen) {
        // Each call consumes recorded intents up to the first match, so repeated calls see only
        // launches made since. Returns null once the list runs out with no match.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(screen.getName()));
        return intent;
    }

    /** Taps the row of the list whose text starts with title, where the row takes its clicks. */
    private static void tap(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows come fresh from the adapter, not from the laid-out list; a row that is not a
            // TextView and lacks `vtitle` is skipped.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.vtitle);
            if (text != null && text.getText().toString().startsWith(title)) {
                // Rows with a `vlayout` child are clicked there, since that child holds the click
                // listener; other rows are clicked whole.
                View layout = row.findViewById(R.id.vlayout);
                (layout != null ? layout : row).performClick();
                return;
            }
        }
        // Failing here names the missing title, rather than a later null intent in `started`.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void helpOpensFromTheSideMenuAndListsTheWebsiteEntryThatOpensInTheBrowser() throws Exception {
        speaker = ServicePages.found(new LoopbackSpeaker());
        // `menu` lays the main screen out at 1080x1920, clicks the parent row of the "Help" text,
        // then idles 1.5 s.
        MusicContentPagersActivity main = new ServicePages().menu("Help").activity;
        HelpMainActivity help = Robolectric.buildActivity(HelpMainActivity.class, started(main, HelpMainActivity.class)).setup().get();
        // Runs work posted to the main looper, such as filling the list, before the asserts read
        // it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Help", text(help, R.id.vtitle));
        ListView list = help.findViewById(R.id.vlist);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Speaker website", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());

        // The click must launch a VIEW intent with an https address, so the site opens outside the
        // app.
        row.performClick();
        Intent browse = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.getData().toString().startsWith("https://"));
    }

    @Test
    public void privacyPolicyShowsThePolicyAndOnlyAcceptLeavesAndIsRemembered() {
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertTrue(text(policy, R.id.privacy_policy).startsWith("PRIVACY POLICY:"));
        assertEquals("Accept", text(policy, R.id.accept));

        // Back must neither finish the screen nor record consent; checking this before the Accept
        // tap keeps the stored status false.
        policy.onBackPressed();
        assertFalse(policy.isFinishing());
        assertFalse(PrivacyPolicyStatus.getPrivacyPolicyStatus());

        policy.findViewById(R.id.accept).performClick();
        assertTrue(policy.isFinishing());
        assertTrue(PrivacyPolicyStatus.getPrivacyPolicyStatus());
    }

    @Test
    public void impressumAndDeclarationOpenFromLocalSettingsEachWithItsOwnText() {
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        // `vset_local` on the main screen opens the local settings, whose launch intent `started`
        // picks out.
        main.findViewById(R.id.vset_local).performClick();
        LocalSettingActivity settings = Robolectric.buildActivity(LocalSettingActivity.class,
                started(main, LocalSettingActivity.class)).setup().get();
        ListView rows = settings.findViewById(R.id.vlist);

        // Both rows open the same activity class; the one built from each intent shows different
        // text, as the asserts check.
        tap(rows, "Impressum");
        ImpressumAndDeclarationInfo impressum = Robolectric.buildActivity(ImpressumAndDeclarationInfo.class,
                started(settings, ImpressumAndDeclarationInfo.class)).setup().get();
        assertEquals("Impressum", text(impressum, R.id.vtitle));
        assertEquals("Impressum", text(impressum, R.id.title));
        assertTrue(text(impressum, R.id.detail).startsWith("This app is provided by"));

        tap(rows, "Declaration of Conformity");
        ImpressumAndDeclarationInfo declaration = Robolectric.buildActivity(ImpressumAndDeclarationInfo.class,
                started(settings, ImpressumAndDeclarationInfo.class)).setup().get();
        assertEquals("Declaration of Conformity", text(declaration, R.id.vtitle));
        assertTrue(text(declaration, R.id.detail).startsWith("The maker of this speaker declares"));

        // `vback` in the title bar finishes the screen.
        declaration.findViewById(R.id.vback).performClick();
        assertTrue(declaration.isFinishing());
    }

    @Test
    public void thingsToTryShowsNineTipsOnTheMainScreenAndRefreshesThem() {
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        FragThingsToTry things = new FragThingsToTry();
        // The fragment goes straight into the main screen's `vfrag` frame, without passing through
        // the side menu.
        FragmentSwitcher.replaceFragment(main, R.id.vfrag, things, false);
        // Lets the fragment transaction run and the view be created before `getView` is read.
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout tips = things.getView().findViewById(R.id.layout_txt);
        assertEquals(9, tips.getChildCount());
        for (int i = 0; i < tips.getChildCount(); i++) {
            String tip = ((TextView) tips.getChildAt(i)).getText().toString();
            assertFalse(tip.isEmpty());
            // A text starting "thingstotry_" would mean a resource name shown in place of the tip
            // it names.
            assertFalse(tip.startsWith("thingstotry_"));
        }
        TextView first = (TextView) tips.getChildAt(0);
        things.getView().findViewById(R.id.btn_refresh).performClick();
        assertEquals(9, tips.getChildCount());
        // TextView does not override equals, so this compares objects: the refresh must put new
        // child views in the layout, not just change the old views' text.
        assertNotEquals(first, tips.getChildAt(0));
    }

    @Test
    public void helpTurnedWithTheScreenShowsOneHelpPage() throws Exception {
        speaker = ServicePages.found(new LoopbackSpeaker());
        MusicContentPagersActivity main = new ServicePages().menu("Help").activity;
        org.robolectric.android.controller.ActivityController<HelpMainActivity> controller =
                Robolectric.buildActivity(HelpMainActivity.class, started(main, HelpMainActivity.class)).setup();
        // `recreate` rebuilds the activity as on a turn of the screen. If the help page were added
        // again on top of the restored one, the frame below would hold two.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        android.view.ViewGroup frame = controller.get().findViewById(R.id.v_help_frame);
        assertEquals(1, frame.getChildCount());
        assertEquals("Help", text(controller.get(), R.id.vtitle));
    }
}
