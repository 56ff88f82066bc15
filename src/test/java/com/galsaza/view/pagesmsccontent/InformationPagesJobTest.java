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
import com.galsaza.view.pagesmsccontent.help.HelpMainActivity;
import com.galsaza.view.pagesmsccontent.thingstotry.FragThingsToTry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The information pages: privacy policy, impressum and declaration, help, things to try.
 */
@RunWith(RobolectricTestRunner.class)
public class InformationPagesJobTest {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void helpPageListsTheWebsiteEntryThatOpensInTheBrowser() {
        HelpMainActivity help = Robolectric.buildActivity(HelpMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Help", text(help, R.id.vtitle));
        ListView list = help.findViewById(R.id.vlist);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("title dev add website", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());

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

        policy.onBackPressed();
        assertFalse(policy.isFinishing());
        assertFalse(PrivacyPolicyStatus.getPrivacyPolicyStatus());

        policy.findViewById(R.id.accept).performClick();
        assertTrue(policy.isFinishing());
        assertTrue(PrivacyPolicyStatus.getPrivacyPolicyStatus());
    }

    @Test
    public void impressumAndDeclarationEachShowTheirOwnText() {
        ImpressumAndDeclarationInfo impressum = Robolectric.buildActivity(ImpressumAndDeclarationInfo.class,
                new Intent(RuntimeEnvironment.getApplication(), ImpressumAndDeclarationInfo.class)).setup().get();
        assertEquals("IMPRESSUM 001", text(impressum, R.id.vtitle));
        assertEquals("IMPRESSUM 001", text(impressum, R.id.title));
        assertEquals("IMPRESSUM 002", text(impressum, R.id.detail));

        ImpressumAndDeclarationInfo declaration = Robolectric.buildActivity(ImpressumAndDeclarationInfo.class,
                new Intent(RuntimeEnvironment.getApplication(), ImpressumAndDeclarationInfo.class).putExtra("type", 2))
                .setup().get();
        assertEquals("DECLARATION 001", text(declaration, R.id.vtitle));
        assertEquals("DECLARATION 002", text(declaration, R.id.detail));

        declaration.findViewById(R.id.vback).performClick();
        assertTrue(declaration.isFinishing());
    }

    @Test
    public void thingsToTryShowsNineTipsOnTheMainScreenAndRefreshesThem() {
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        FragThingsToTry things = new FragThingsToTry();
        FragmentSwitcher.replaceFragment(main, R.id.vfrag, things, false);
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout tips = things.getView().findViewById(R.id.layout_txt);
        assertEquals(9, tips.getChildCount());
        for (int i = 0; i < tips.getChildCount(); i++) {
            String tip = ((TextView) tips.getChildAt(i)).getText().toString();
            assertFalse(tip.isEmpty());
            assertFalse(tip.startsWith("thingstotry_"));
        }
        TextView first = (TextView) tips.getChildAt(0);
        things.getView().findViewById(R.id.btn_refresh).performClick();
        assertEquals(9, tips.getChildCount());
        assertNotEquals(first, tips.getChildAt(0));
    }
}
