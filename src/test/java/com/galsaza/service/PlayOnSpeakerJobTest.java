/*
 * Drives the main screen against a loopback speaker found over a locally bound UPnP service, then
 * checks that taps on the play page, the play-all button and the lock screen's keys arrive at the
 * speaker as the call strings it records. Setup fills in the speaker's transport state, track
 * metadata and times before the main screen lists it, so the row and play page have something to
 * show. Teardown clears the play-control fragment, stops every speaker, destroys the service and
 * empties the device manager, so the next test starts with no devices. Waiting mixes idling the
 * paused Robolectric main looper with real sleeps, so that both app timers and the speaker's
 * replies can progress.
 */
package com.galsaza.service;

import static com.galsaza.service.DiscoveryJobTest.bindUpnp;
import static com.galsaza.service.DiscoveryJobTest.mainScreenListing;
import static com.galsaza.service.DiscoveryJobTest.row;
import static com.galsaza.service.DiscoveryJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.lock.LPLockActivity;
import com.galsaza.lock.LockService;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.service.DiscoveryJobTest.LoopbackUpnpService;
import com.galsaza.utils.FuzzyBackground;
import com.galsaza.view.pagesmsccenter.PlayControlFragment;
import com.galsaza.view.pagesmsccenter.SpotifyPlayControlFragment;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.ServicePages;

import java.time.Duration;

import standin.speaker.LoopbackSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.teleal.cling.support.playqueue.callback.util.MetadataBuilder;

/**
 * Play on the speaker the app found. A tap on the speaker's cover brings its play page,
 * whose controls and the lock screen's keys reach the speaker and show what it then reports; a
 * background that a screen publishes shows behind the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayOnSpeakerJobTest {

    /**
     * Service bound by bindUpnp in setup and destroyed in teardown.
     */
    private ServiceController<LoopbackUpnpService> upnp;
    private LoopbackSpeaker speaker;
    private MusicContentPagersActivity main;
    /**
     * Second speaker, made only by the source-switching test; in every other test it stays null,
     * which is why teardown checks it before stopping.
     */
    private LoopbackSpeaker deck;

    @Before
    public void speakerOnTheNetwork() throws Exception {
        // The play pages of earlier tests' main screens still follow the album info: drop them.
        AlbumInfoManager.getInstance().deleteObservers();
        upnp = bindUpnp();
        speaker = new LoopbackSpeaker("uuid:play-job-study", "FF31A0000040", "Study Shelf");
        AlbumInfo song = new AlbumInfo();
        song.title = "Harbour Lights";
        // The metadata is built from an AlbumInfo holding only a title, so the row and play page
        // have "Harbour Lights" to show.
        speaker.infoEx.put("TrackMetaData", MetadataBuilder.buildTrackMetadata(song, false));
        // Paused rather than playing, so the first tap on the play button sends Play and its label
        // can then turn to Pause.
        speaker.infoEx.put("CurrentTransportState", "PAUSED_PLAYBACK");
        // A 3:35 track with 1:05 elapsed puts the play position inside the track.
        speaker.infoEx.put("TrackDuration", "00:03:35");
        speaker.infoEx.put("RelTime", "00:01:05");
        speaker.infoEx.put("PlayMedium", "SONGLIST-LOCAL");
        // Every test starts from this screen, returned by mainScreenListing for this speaker.
        main = mainScreenListing(speaker);
    }

    @After
    public void stopTheSpeaker() {
        // Clears the play-control fragment through a fresh FragMenuContentCT, so the next test's
        // main screen does not pick up this test's play page.
        new FragMenuContentCT().clearPlayControlFragment();
        speaker.stop();
        if (deck != null)
            deck.stop();
        upnp.destroy();
        UpnpDeviceManager.getInstance().clearDevices();
        // Removes the speaker port property so a later test cannot read this test's value.
        System.clearProperty("audiocast.speaker.port");
    }

    /** True once the speaker took call within two seconds. */
    private boolean reached(String call) throws InterruptedException {
        // Polls for up to 2000 ms of wall time: each pass moves the paused main looper on by 20 ms
        // so posted work and app timers run, then sleeps 10 ms so the speaker's threads can
        // answer.
        long end = System.currentTimeMillis() + 2000;
        while (!speaker.calls.contains(call) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a call that lands during the last pass still
        // counts.
        return speaker.calls.contains(call);
    }

    @Test
    public void tappedSpeakerShowsItsPlayPageWhoseControlsReachIt() throws Exception {
        View row = row(main, "Study Shelf");
        // The row shows the title only after the app has read the speaker's track info, so the
        // test waits for it before tapping the cover.
        assertTrue(waitFor(() -> "Harbour Lights".contentEquals(((TextView) row.findViewById(R.id.vsong_title)).getText())));
        row.findViewById(R.id.vsong_album).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The tap must move the main pager to its second page, index 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // The play page is the fragment tagged "sliding up"; which class it is depends on what the
        // speaker plays, as the source-switching test shows.
        Fragment panel = main.getSupportFragmentManager().findFragmentByTag("sliding up");
        assertTrue(String.valueOf(panel), panel instanceof PlayControlFragment && panel.getView().isShown());
        // The title is taken from the panel's second child, so reordering the panel layout's
        // children breaks this line.
        assertEquals("Harbour Lights", ((TextView) ((ViewGroup) panel.getView()).getChildAt(1)).getText().toString());

        // The transport buttons are reached through the parent of the queue button and then taken
        // by position: 0 loop mode, 1 previous, 2 play/pause, 3 next, 4 mute, as the calls
        // asserted below show.
        ViewGroup controls = (ViewGroup) panel.getView().findViewById(R.id.vsong_list).getParent();
        Button play = (Button) controls.getChildAt(2);
        play.performClick();
        // The speaker reported PAUSED_PLAYBACK, so the first tap sends Play.
        assertTrue(reached("Play InstanceID=0 Speed=1"));
        // The label only flips once the app sees the speaker playing.
        assertTrue(waitFor(() -> "Pause".contentEquals(play.getText())));
        play.performClick();
        assertTrue(reached("Pause InstanceID=0"));
        controls.getChildAt(3).performClick();
        assertTrue(reached("Next InstanceID=0"));
        controls.getChildAt(1).performClick();
        assertTrue(reached("Previous InstanceID=0"));
        controls.getChildAt(0).performClick();
        // From the speaker's starting state, one tap on the loop button asks for LoopMode 1.
        assertTrue(reached("SetQueueLoopMode LoopMode=1"));
        Button mute = (Button) controls.getChildAt(4);
        mute.performClick();
        assertTrue(reached("SetMute InstanceID=0 Channel=Master DesiredMute=true"));
        // Once muted, the mute button offers Unmute.
        assertTrue(waitFor(() -> "Unmute".contentEquals(mute.getText())));

        // stopped, the speaker tapped after a side-menu page hid the play view shows it expanded
        speaker.infoEx.put("CurrentTransportState", "STOPPED");
        // Child 1 of the static sliding layout is the panel that slides: its translationY is 0
        // when expanded and positive when pushed down.
        View slid = FragMenuContentCT.slidingLayout.getChildAt(1);
        ((View) ServicePages.find(main.getWindow().getDecorView(), "My Music").getParent()).findViewById(R.id.vlayout).performClick();
        // Opening My Music from the side menu pushes the play view down; the wait also needs the
        // app to have read STOPPED, so isStatusPlayingOrPaused turns false.
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return slid.getTranslationY() > 0 && !WAApplication.instance.currentDevice.devInfoExt.isStatusPlayingOrPaused();
        }));
        // Tapping the same cover again must bring the panel back even though the speaker is
        // stopped.
        row.findViewById(R.id.vsong_album).performClick();
        ServicePages.idle(2);
        // A delta of 0: the panel must sit exactly at its expanded position.
        assertEquals(0, slid.getTranslationY(), 0);
    }

    @Test
    public void aSecondMainScreenOverTheFirstMakesItsOwnPlayPage() throws Exception {
        // as Ximalaya's activation opens one over the main screen
        MusicContentPagersActivity second = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the first keeps its own
        assertNotNull(main.findViewById(R.id.sliding_layout));
        // The static slidingLayout now belongs to the second screen, so the play page follows the
        // screen on top.
        assertSame(second, FragMenuContentCT.slidingLayout.getContext());
    }

    @Test
    public void aBackgroundPublishedByAScreenShowsBehindThePlayer() throws Exception {
        // A 4x4 bitmap is enough, since the check is by identity, not by pixels.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Published through the FuzzyBackground singleton as a screen would; the main screen is
        // one of its observers.
        FuzzyBackground.getInstance().notifyObservers(new FuzzyBackground.BackgroundEvent(FuzzyBackground.BackgroundType.FULL_BACKGROUD, picture));
        // Drains any work the observers posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame proves the very bitmap published reaches the vshadow image view.
        assertSame(picture, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.vshadow)).getDrawable()).getBitmap());
    }

    @Test
    public void playAllButtonOffersPauseWhileTheSpeakerPlays() throws Exception {
        TextView playAll = main.findViewById(R.id.vpauseall);
        // The speaker was reported paused, so the play-all button sends Play.
        playAll.performClick();
        assertTrue(reached("Play InstanceID=0 Speed=1"));
        // past the app's next play-state check, which runs every 8 s
        ServicePages.idle(9);
        // The label offers Pause All only once the periodic check has seen the speaker playing.
        assertEquals("Pause All", playAll.getText().toString());
        playAll.performClick();
        assertTrue(reached("Pause InstanceID=0"));
    }

    /**
     * Sets what the given speaker reports as playing: track metadata made from title and artist,
     * the play medium and the track source.
     */
    private void play(LoopbackSpeaker on, String medium, String source, String title, String artist) {
        AlbumInfo song = new AlbumInfo();
        song.title = title;
        song.artist = artist;
        on.infoEx.put("TrackMetaData", MetadataBuilder.buildTrackMetadata(song, false));
        on.infoEx.put("PlayMedium", medium);
        on.infoEx.put("TrackSource", source);
    }

    @Test
    public void spotifySpeakerChosenShowsTheSpotifyPageUntilItsSourceChanges() throws Exception {
        deck = new LoopbackSpeaker("uuid:play-job-deck", "FF31A0000041", "Rooftop Deck");
        // A medium and source of SPOTIFY make the app pick SpotifyPlayControlFragment for this
        // speaker.
        play(deck, "SPOTIFY", "SPOTIFY", "Copper Lantern", "Ines Moreau");
        deck.infoEx.put("CurrentTransportState", "PLAYING");
        deck.infoEx.put("TrackDuration", "00:04:26");
        // serve(true) starts the second speaker only after its state is filled in.
        deck.serve(true);
        row(main, "Rooftop Deck").findViewById(R.id.vsong_album).performClick();
        ServicePages.idle(2);
        Fragment panel = main.getSupportFragmentManager().findFragmentByTag("sliding up");
        assertTrue(String.valueOf(panel), panel instanceof SpotifyPlayControlFragment && panel.getView().isShown());
        assertEquals("Copper Lantern", ((TextView) panel.getView().findViewById(R.id.vsong_name)).getText().toString());
        assertEquals("Ines Moreau", ((TextView) panel.getView().findViewById(R.id.vsinger_name)).getText().toString());
        // A TrackDuration of 00:04:26 shows as 04:26, without the zero hours.
        assertEquals("04:26", ((TextView) panel.getView().findViewById(R.id.vsong_timetotal)).getText().toString());
        panel.getView().findViewById(R.id.vsong_play).performClick();
        // The deck is playing, so the page's play button sends Pause; waitFor is used because
        // reached only watches the first speaker's calls.
        assertTrue(waitFor(() -> deck.calls.contains("Pause InstanceID=0")));

        // Switching the deck to a network song list with an empty source must swap the panel back
        // to the plain PlayControlFragment.
        play(deck, "SONGLIST-NETWORK", "", "Quiet Orchard", "Lena Holt");
        assertTrue(waitFor(() -> {
            // Each pass moves the main looper on by 100 ms so the app's status reads keep running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return main.getSupportFragmentManager().findFragmentByTag("sliding up") instanceof PlayControlFragment;
        }));
    }

    @Test
    public void lockScreenKeysReachTheSpeaker() throws Exception {
        row(main, "Study Shelf").findViewById(R.id.vsong_album).performClick();
        // The lock service is only created, not started; the test relies on it reacting to the
        // screen-off broadcast below.
        ServiceController<LockService> lockController = Robolectric.buildService(LockService.class).create();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // Robolectric does not start activities itself, so the intent the service asked for is
        // read from its shadow and the lock activity is built from it.
        Intent shown = shadowOf(lockController.get()).getNextStartedActivity();
        assertNotNull(shown);
        LPLockActivity lock = Robolectric.buildActivity(LPLockActivity.class, shown).setup().get();

        lock.findViewById(R.id.iv_play_pause).performClick();
        // The speaker is still paused, so the lock screen's play/pause key sends Play.
        assertTrue(reached("Play InstanceID=0 Speed=1"));
        lock.findViewById(R.id.iv_next).performClick();
        assertTrue(reached("Next InstanceID=0"));
        // the key steps from the volume the app has read back from the speaker
        int volume = Integer.parseInt(speaker.infoEx.get("CurrentVolume"));
        // Waiting until the app holds the speaker's own volume fixes the base the key steps from.
        assertTrue(waitFor(() -> WAApplication.instance.currentDevice.devInfoExt.getDlnaCurrentVolume() == volume));
        lock.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Volume up asks for 10 more than the read volume; from 30 it would ask for 40.
        assertTrue(reached("SetVolume InstanceID=0 Channel=Master DesiredVolume=" + (volume + 10)));
        // Destroyed here rather than in teardown, as only this test creates the lock service.
        lockController.destroy();
    }
}
