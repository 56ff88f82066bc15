/*
 * Runs the phone's local-music features end to end under Robolectric against a fake media-store
 * audio table built from the static ROWS list: the My Music pages, the ContentDirectory and HTTP
 * parts of the phone's media server, the favourites and history stores, and Play Next on a
 * LoopbackSpeaker. setUp writes a real temporary song for row id 7 and registers MediaProvider,
 * which every app query for audio then reads. Tests that start the server pick a free port first,
 * and tearDown stops the server and restores the port and the shared UPnP and speaker state. UI
 * steps go through waitFor, which keeps idling the main looper until a probe sees its result.
 */
package org.lanvalia.mediaserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galsaza.AudioCast.R;

import com.galsaza.action.AlbumInfoDao;
import com.galsaza.action.LastPlayedDao;
import com.galsaza.action.RecentCollectionLoader;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.MyMusicBarItem;
import com.galsaza.model.MyMusicBarType;
import com.galsaza.view.pagesmsccontent.favorites.FragTabFavorite;
import standin.speaker.LoopbackSpeaker;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.ServicePages;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabMyMusicBar;
import com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic.FragNormalLocalMusicAlbumDetails;
import com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic.FragNormalLocalPhoneMusicMain;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.Registry;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.item.Item;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.teleal.cling.android.AndroidUpnpService;

/**
 * Local music: My Music lists the phone's songs (in the media store), which reach a speaker
 * through the phone's
 * media server (its ContentDirectory on the phone's UPnP stack, its HTTP part on loopback);
 * favourites and history are stored and read back; an album on the Album tab lists its own songs;
 * Play Next puts a song right after the one the speaker plays.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicJobTest {

    /**
     * Static because Robolectric creates MediaProvider itself, so the provider can only reach the
     * rows through the class; each array follows the order of COLUMNS.
     */
    private static final List<Object[]> ROWS = new ArrayList<>();
    /**
     * MediaProvider looks up each requested column's index here to pick values out of a row, so a
     * row's fields must stay in this order.
     */
    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST_ID};

    /**
     * Read once when the class loads, so tearDown can put back the port that tests change with
     * freePort.
     */
    private static final int SERVER_PORT = MediaServerConfig.port;

    /**
     * The bytes of the temporary file that row 7 points to; HTTP responses are compared with
     * slices of it.
     */
    private byte[] song;
    /**
     * Set only by the test that runs its own UPnP stack; tearDown shuts it down when it is not
     * null.
     */
    private UpnpService phone;
    /**
     * Set by the speaker tests; tearDown takes it offline so the next test starts with no speaker.
     */
    private LoopbackSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        // Row 7 needs a file that exists for the HTTP server to stream; the other rows' paths are
        // never created.
        File file = File.createTempFile("song", ".mp3");
        file.deleteOnExit();
        song = new byte[40000];
        // Filling with i*7 gives bytes that vary along the file, so a wrong offset in a range
        // reply changes the compared slice.
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), song);
        // ROWS is static, so it is cleared before it is refilled or rows from earlier tests would
        // pile up.
        ROWS.clear();
        // Duration 3723000 ms is 3723 s, which is 1 h 2 min 3 s; the browse test expects it as
        // "1:2:3". The size is the real file length, 40000.
        ROWS.add(new Object[]{7, "Song A", file.getAbsolutePath(), "Ann", "audio/mpeg", song.length, 3723000L, "First", 1, "1", 3});
        // The midi row with an empty track is never listed: the phone list holds three songs, its
        // URL gives 404 and browsing it gives error 701.
        ROWS.add(new Object[]{8, "Ring", "/sdcard/Ring/ring.mid", "Cal", "audio/midi", 10, 1000L, "Tones", 2, "", 3});
        ROWS.add(new Object[]{9, "Lossless", "/sdcard/Music/b.flac", "Bob", "application/octet-stream", 99, 65000L, "Second", 3, "0", 4});
        ROWS.add(new Object[]{10, "Song C", "/sdcard/Music/c.mp3", "Ann", "audio/mpeg", 99, 1000L, "First", 1, "2", 3});
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Waits up to five seconds for each MediaServerStartThread still running, so a server
        // start begun earlier does not overlap this test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getSimpleName().equals("MediaServerStartThread")) {
                t.join(5000);
            }
        }
    }

    @After
    public void tearDown() {
        // Stops the server before the port is reset, so the next test's restart does not find this
        // server still bound.
        MediaServerConfig.stop();
        MediaServerConfig.port = SERVER_PORT;
        if (phone != null) {
            phone.shutdown();
        }
        if (speaker != null) {
            ServicePages.offline(speaker);
        }
        // Clears the UPnP service that phoneSongsAreBrowsedAndStreamedByTheSpeaker puts on the
        // application, so later tests do not reach a stack that is already shut down.
        WAApplication.instance.upnpService = null;
    }

    @Test
    public void myMusicOpensThePhonesSongs() throws Exception {
        // The app reads the media store only with this permission; without it the phone bar would
        // not be a valid entry.
        shadowOf(WAApplication.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MusicContentPagersActivity activity = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        FragTabMyMusicBar myMusic = new FragTabMyMusicBar();
        FragmentSwitcher.addFragment(activity, R.id.vfrag, myMusic, true);
        ListView bars = waitFor(() -> myMusic.getView() == null ? null : myMusic.getView().findViewById(R.id.vlist));
        // Bar 0 must be the phone bar; the speaker tests open it by clicking position 0 through
        // phoneSongs.
        MyMusicBarItem phone = (MyMusicBarItem) bars.getAdapter().getItem(0);
        assertEquals(MyMusicBarType.TYPE_LOCAL_PHONE, phone.barType);
        assertTrue(phone.isValid());

        bars.getAdapter().getView(0, null, bars).performClick();
        View phonePage = page(activity, FragNormalLocalPhoneMusicMain.class);
        AdapterView<?> songs = phonePage.findViewById(R.id.content_view);
        // Three, not four: the midi row is left out.
        waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == 3 ? songs : null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(((AlbumInfo) songs.getAdapter().getItem(i)).title);
        }
        // Sorted because the test does not depend on the order in which the list shows the songs.
        titles.sort(null);
        assertEquals(Arrays.asList("Lossless", "Song A", "Song C"), titles);

        // radio_three switches to the album grouping, which gives two rows: First, and Second with
        // Lossless.
        phonePage.findViewById(R.id.radio_three).performClick();
        waitFor(() -> songs.getAdapter().getCount() == 2 ? songs : null);
        // Row order is not assumed, so the row whose album is First is found first, giving 0 or 1.
        int first = "First".equals(((AlbumInfo) songs.getAdapter().getItem(0)).album) ? 0 : 1;
        songs.getAdapter().getView(first, null, songs).performClick();
        AdapterView<?> tracks = page(activity, FragNormalLocalMusicAlbumDetails.class).findViewById(R.id.content_view);
        waitFor(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() == 2 ? tracks : null);
        // Song A comes before Song C because their tracks are "1" and "2", although Song C has the
        // higher id.
        assertEquals("Song A", ((AlbumInfo) tracks.getAdapter().getItem(0)).title);
        assertEquals("Song C", ((AlbumInfo) tracks.getAdapter().getItem(1)).title);
    }

    @Test
    public void phoneSongPlaysFromTheMediaServerGoesToHistoryAndFavouritesAndUsbMusicOpens() throws Exception {
        shadowOf(WAApplication.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        speaker = new LoopbackSpeaker();
        // Escaped DIDL-Lite inside Metadata carries the title; the USB page must show "USB Song"
        // from it.
        speaker.queues.put("USBDiskQueue", "<?xml version=\"1.0\" ?><PlayList><ListName>USBDiskQueue</ListName><ListInfo>"
                + "<SourceName>USBDiskQueue</SourceName><TrackNumber>1</TrackNumber></ListInfo><Tracks><Track1>"
                + "<URL>file:///usb/u.mp3</URL><Metadata>&lt;DIDL-Lite&gt;&lt;item&gt;&lt;dc:title&gt;USB Song&lt;/dc:title&gt;"
                + "&lt;/item&gt;&lt;/DIDL-Lite&gt;</Metadata></Track1></Tracks></PlayList>");
        ServicePages.found(speaker);
        // A free port keeps this server apart from any other run; tearDown restores the old one.
        MediaServerConfig.port = freePort();
        MediaServerConfig.init(null);
        MediaServerConfig.restart();
        ServicePages screens = new ServicePages();
        MusicContentPagersActivity activity = screens.menu("My Music").activity;
        ListView bars = screens.page().findViewById(R.id.vlist);
        AdapterView<?> songs = phoneSongs(activity, bars);
        songs.getAdapter().getView(row(songs, "Song A"), null, songs).performClick();

        // The first CreateQueue call made by the app carries the queue XML whose URL points at the
        // phone's server.
        String queue = waitFor(() -> speaker.callsOf("CreateQueue").isEmpty() ? null : speaker.callsOf("CreateQueue").get(0).get("QueueContext"));
        // The URL must end in audio-item-7, the id of Song A's row.
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("<URL>([^<]*audio-item-7)</URL>").matcher(queue);
        assertTrue(queue, url.find());
        URI given = URI.create(url.group(1));
        // The speaker is given the phone's network address, while the test fetches the same port
        // and path over 127.0.0.1.
        assertEquals(com.galsaza.utils.AppUtils2.getHostAddress(WAApplication.instance), given.getHost());
        assertArrayEquals(song, get("http://127.0.0.1:" + given.getPort() + given.getPath(), null, 200));

        // Playing the song stores it as album 0 of AlbumStore; it is kept to clean up favourites
        // and history at the end.
        AlbumInfo played = com.galsaza.utils.AlbumStore.getAlbums().get(0);
        assertEquals("Song A", played.title);
        ListView history = openBar(activity, bars, MyMusicBarType.TYPE_LAST_PLAYED, com.galsaza.view.pagesmsccontent.mymusic.FragTabMusicHistory.class);
        assertEquals("Song A", ((AlbumInfo) history.getAdapter().getItem(0)).title);

        option(songs, "Song A", "Add to My Music");
        FragTabFavorite favourites = new FragTabFavorite();
        FragmentSwitcher.addFragment(activity, R.id.vfrag, favourites, true);
        ListView listed = waitFor(() -> favourites.getView() == null ? null : favourites.getView().findViewById(R.id.vlist));
        waitFor(() -> listed.getAdapter() != null && listed.getAdapter().getCount() > 0 ? listed : null);
        // The adapter also counts header views, so the first song sits at index
        // getHeaderViewsCount().
        assertEquals("Song A", ((AlbumInfo) listed.getAdapter().getItem(listed.getHeaderViewsCount())).title);
        listed.getAdapter().getView(listed.getHeaderViewsCount(), null, listed).performClick();
        // Tapping a favourite makes a second CreateQueue, named MyFavouriteQueue, that again
        // points at audio-item-7.
        String favourite = waitFor(() -> speaker.callsOf("CreateQueue").size() < 2 ? null : speaker.callsOf("CreateQueue").get(1).get("QueueContext"));
        assertTrue(favourite, favourite.contains("<SourceName>MyFavouriteQueue</SourceName>") && favourite.contains("audio-item-7</URL>"));

        ListView usb = openBar(activity, bars, MyMusicBarType.TYPE_USB_DISK, com.galsaza.view.pagesmsccontent.mymusic.FragTabMusicUSBFolder.class);
        assertEquals("USB Song", ((AlbumInfo) usb.getAdapter().getItem(0)).title);
        usb.getAdapter().getView(0, null, usb).performClick();
        // Row 0 of the USB list is played as Index "1" of USBDiskQueue, so the index sent is
        // one-based.
        waitFor(() -> speaker.callsOf("PlayQueueWithIndex").stream().filter(c -> "USBDiskQueue".equals(c.get("QueueName"))
                && "1".equals(c.get("Index"))).findFirst().orElse(null));
        // Removes what this test added, so favouritesAndHistoryAreStoredAndReadBack starts with
        // Song A not a favourite.
        new AlbumInfoDao().removeFavorite(played);
        new LastPlayedDao().deleteRecent(played);
    }

    @Test
    public void playNextPutsASongRightAfterThePlayingOneAndRefusesThePlayingSong() throws Exception {
        shadowOf(WAApplication.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        speaker = ServicePages.found(new LoopbackSpeaker());
        ServicePages screens = new ServicePages();
        AdapterView<?> songs = phoneSongs(screens.menu("My Music").activity, screens.page().findViewById(R.id.vlist));
        songs.getAdapter().getView(row(songs, "Lossless"), null, songs).performClick();
        // Play Next works against the song now playing, so the test waits until the current device
        // reports Lossless.
        waitFor(() -> "Lossless".equals(WAApplication.instance.currentDevice.devInfoExt.getAlbumInfo().title) ? songs : null);

        option(songs, "Song C", "Play Next");
        waitFor(() -> "Next To Play Song C".equals(ShadowToast.getTextOfLatestToast()) ? songs : null);
        List<String> queue = new ArrayList<>();
        for (AlbumInfo track : org.teleal.cling.support.playqueue.callback.browsequeue.current.CurrentQueueParser.parse(speaker.currentQueue).tracksList) {
            queue.add(track.title);
        }
        // Song C is placed right after the playing Lossless, ahead of Song A.
        assertEquals(Arrays.asList("Lossless", "Song C", "Song A"), queue);

        ServicePages.idle(2.5); // the app shows one toast in two seconds
        // The song already playing is refused with a toast instead of being queued.
        option(songs, "Lossless", "Play Next");
        waitFor(() -> "The music is playing".equals(ShadowToast.getTextOfLatestToast()) ? songs : null);
        new LastPlayedDao().deleteRecent(com.galsaza.utils.AlbumStore.getAlbums().get(0));
    }

    /** Opens My Music's Phone bar and returns its song list once it lists the three songs. */
    private static AdapterView<?> phoneSongs(MusicContentPagersActivity activity, ListView bars) throws InterruptedException {
        // Position 0 is the phone bar, as myMusicOpensThePhonesSongs asserts.
        bars.getAdapter().getView(0, null, bars).performClick();
        AdapterView<?> songs = waitFor(() -> activity.findViewById(R.id.content_view));
        return waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == 3 ? songs : null);
    }

    /** The row of the song of that title in the list. */
    private static int row(AdapterView<?> songs, String title) {
        int row = 0;
        // Walks rows from 0 until the title matches; titles in these tests are unique, so the
        // first match is the song.
        while (!title.equals(((AlbumInfo) songs.getAdapter().getItem(row)).title)) {
            row++;
        }
        return row;
    }

    /** Taps More on the song of that title, then the option of that label in the popup. */
    private static void option(AdapterView<?> songs, String title, String label) {
        songs.getAdapter().getView(row(songs, title), null, songs).findViewById(R.id.vmore).performClick();
        // The More button opens a popup window whose content view holds the options list as its
        // first child.
        ListView options = (ListView) ((android.view.ViewGroup) shadowOf(WAApplication.instance).getLatestPopupWindow()
                .getContentView()).getChildAt(0);
        int option = 0;
        // Matches by contained text, because an option row can hold several text views that text()
        // joins.
        while (!text(options.getAdapter().getView(option, null, options)).contains(label)) {
            option++;
        }
        // Position and id are passed as the same number; the view is null because only the index
        // is used.
        options.performItemClick(null, option, option);
    }

    /** The view of the main screen's page of that class, once shown. */
    private static View page(MusicContentPagersActivity activity, Class<?> page) throws InterruptedException {
        // Returns the view of the first fragment of that class that has a view, or null so waitFor
        // keeps polling.
        return waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> page.isInstance(f) && f.getView() != null).findFirst().map(f -> f.getView()).orElse(null));
    }

    /** Clicks the My Music bar of that type once it can open, and returns the list of the page it opens. */
    private static ListView openBar(MusicContentPagersActivity activity, ListView bars, MyMusicBarType type,
                                    Class<? extends androidx.fragment.app.Fragment> page) throws InterruptedException {
        int position = 0;
        while (((MyMusicBarItem) bars.getAdapter().getItem(position)).barType != type) {
            position++;
        }
        MyMusicBarItem bar = (MyMusicBarItem) bars.getAdapter().getItem(position);
        // The USB bar can only open once the speaker has reported its disk, shown by barCapacity
        // above 0; other bar types are clicked at once.
        waitFor(() -> bar.barCapacity > 0 || type != MyMusicBarType.TYPE_USB_DISK ? bar : null);
        bars.getAdapter().getView(position, null, bars).performClick();
        androidx.fragment.app.Fragment shown = waitFor(() -> {
            for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (page.isInstance(f) && f.getView() != null) {
                    return f;
                }
            }
            return null;
        });
        ListView list = shown.getView().findViewById(R.id.vlist);
        // Waits until the opened page's list has at least one item, so callers can read item 0 or
        // the first row after the headers.
        return waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null);
    }

    @Test
    public void phoneSongsAreBrowsedAndStreamedByTheSpeaker() throws Exception {
        // A UPnP stack of the phone's own, started here and handed to the app through wrap so the
        // media server registers on it.
        phone = new UpnpServiceImpl(new LoopbackSpeaker.LoopbackConfiguration(false));
        phone.startup();
        WAApplication.instance.upnpService = wrap(phone);
        MediaServerConfig.port = freePort();
        MediaServerConfig.init(null);
        MediaServerConfig.restart();

        // The media server is expected to be the only local device on this stack.
        LocalDevice server = phone.getRegistry().getLocalDevices().iterator().next();
        assertEquals("MediaServer", server.getType().getType());
        Service<?, ?> directory = server.findService(new UDAServiceType("ContentDirectory"));

        // A requested count of 0 means no limit in ContentDirectory Browse, so all songs come
        // back.
        DIDLContent audios = browse(directory, MusicRegistry.AUDIO_ID, BrowseFlag.DIRECT_CHILDREN, 0);
        List<String> titles = new ArrayList<>();
        for (Item item : audios.getItems()) {
            titles.add(item.getTitle());
        }
        // Newest id first (10, 9, 7), because the provider reverses rows for a descending sort;
        // the midi row is missing.
        assertEquals(Arrays.asList("Song C", "Lossless", "Song A"), titles);
        Item songA = audios.getItems().get(2);
        assertEquals("1:2:3", songA.getFirstResource().getDuration());
        URI url = URI.create(songA.getFirstResource().getValue());
        assertEquals(MediaServerConfig.port, url.getPort());
        assertEquals("/audio-item-7", url.getPath());

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + MediaServerConfig.port + url.getPath()).openConnection();
        // Asks for bytes 100 to 199, which is 100 bytes; the reply must be 206 with Content-Range
        // naming the total 40000.
        c.setRequestProperty("Range", "bytes=100-199");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 100-199/" + song.length, c.getHeaderField("Content-Range"));
        assertEquals("audio/mpeg", c.getContentType());
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(song, 100, 200), in.readAllBytes());
        }
    }

    @Test
    public void httpServerSendsWholeSuffixAndOpenRangesAndRefusesUnknownIds() throws Exception {
        MediaServerConfig.port = freePort();
        MediaServerConfig.init(null);
        MediaServerConfig.restart();
        String base = "http://127.0.0.1:" + MediaServerConfig.port + "/";

        // With no Range header the whole 40000 bytes come back with status 200.
        assertArrayEquals(song, get(base + "audio-item-7", null, 200));
        // A suffix range of 500 returns the last 500 bytes, offsets 39500 to 39999.
        assertArrayEquals(Arrays.copyOfRange(song, song.length - 500, song.length), get(base + "audio-item-7", "bytes=-500", 206));
        // An open range from 39990 returns the last 10 bytes; the query string after the id does
        // not change which song is sent.
        assertArrayEquals(Arrays.copyOfRange(song, 39990, song.length), get(base + "audio-item-7?x=1", "bytes=39990-", 206));
        get(base + "audio-item-8", null, 404);
        get(base + "audio-item-10", null, 404);
        get(base + "nothing", null, 404);
    }

    @Test
    public void httpServerSendsTheWholeSongForSeveralRanges() throws Exception {
        MediaServerConfig.port = freePort();
        MediaServerConfig.init(null);
        MediaServerConfig.restart();
        // Two ranges in one header get the whole song with 200 instead of the two parts.
        assertArrayEquals(song, get("http://127.0.0.1:" + MediaServerConfig.port + "/audio-item-7", "bytes=0-99,200-299", 200));
    }

    @Test
    public void contentDirectoryListsEachSongOncePagesAndRefusesUnknownObjects() throws Exception {
        MediaServerConfig.init(null);
        // Runs a song query before the directory is built; its result is not kept.
        LocalMusicQuery.queryMusicSplitPage(new MusicSplitPageItem(true, 20, 1, 2));
        ContentDirectoryService directory = new ContentDirectoryService();

        // Starting at index 1 with count 1 returns one of the three songs; in newest-first order,
        // index 1 is Lossless.
        org.jupnp.support.model.BrowseResult page = directory.browse("2", BrowseFlag.DIRECT_CHILDREN, "*", 1, 1, null);
        assertEquals(1, page.getCountLong());
        assertEquals(3, page.getTotalMatchesLong());
        assertTrue(page.getResult().contains("Lossless"));
        // The root container "0" has one child.
        assertEquals(1, directory.browse("0", BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, null).getTotalMatchesLong());
        org.jupnp.support.model.BrowseResult one = directory.browse("audio-item-9", BrowseFlag.METADATA, "*", 0, 0, null);
        assertEquals(1, one.getTotalMatchesLong());
        assertTrue(one.getResult().contains("Lossless"));
        try {
            directory.browse("audio-item-8", BrowseFlag.METADATA, "*", 0, 0, null);
            throw new AssertionError("browsed a rejected row");
        } catch (org.jupnp.support.contentdirectory.ContentDirectoryException e) {
            // 701 is the ContentDirectory error for an object that does not exist.
            assertEquals(701, e.getErrorCode());
        }
    }

    @Test
    public void songQueriesGroupByArtistAndAlbum() {
        // Grouped by artist: Ann has two songs, Bob one, and Cal is absent because its only song
        // is the midi row.
        Collection<AlbumInfo> artists = LocalMusicQuery.queryMusicSplitPage(new MusicSplitPageItem(false, 0, 1, 0));
        Map<String, Integer> counts = new HashMap<>();
        for (AlbumInfo a : artists) {
            counts.put(a.artist, a.songCount);
        }
        assertEquals(Integer.valueOf(2), counts.get("Ann"));
        assertEquals(Integer.valueOf(1), counts.get("Bob"));
        assertEquals(2, counts.size());

        List<String> albums = new ArrayList<>();
        for (AlbumInfo a : LocalMusicQuery.queryMusicSplitPage(new MusicSplitPageItem(false, 0, 1, 1))) {
            albums.add(a.album + "/" + a.title);
        }
        // Each album row takes the title of the first song met in newest-first order, so First
        // shows Song C (id 10) rather than Song A.
        assertEquals(Arrays.asList("First/Song C", "Second/Lossless"), albums);
    }

    @Test
    public void favouritesAndHistoryAreStoredAndReadBack() {
        // In newest-first order Song C is at index 0 and Song A at index 2.
        List<AlbumInfo> tracks = new ArrayList<>(LocalMusicQuery.queryMusicSplitPage(new MusicSplitPageItem(false, 0, 1, 2)));
        AlbumInfo songA = tracks.get(2);
        AlbumInfo songC = tracks.get(0);
        AlbumInfoDao favourites = new AlbumInfoDao();
        LastPlayedDao history = new LastPlayedDao();

        assertFalse(favourites.isFavorite(songA));
        favourites.addFavorite(songA);
        assertTrue(favourites.isFavorite(songA));
        history.saveRecent(songC);
        history.saveRecent(songC);
        // Song C was saved twice, yet the count reads 0 before the read permission and 1 after, so
        // history is read back through the media store and a repeated save is kept once.
        assertEquals(0, history.countRecent());
        shadowOf(WAApplication.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(1, history.countRecent());
        // History holds the media-store id of Song C, "10".
        assertEquals(Arrays.asList("10"), history.getDefaultRecentPlayUris());

        List<String> found = new ArrayList<>();
        for (AlbumInfo a : RecentCollectionLoader.loadRecentCollection()) {
            found.add(a.title);
        }
        found.sort(null);
        // The recent collection mixes the favourite Song A and the played Song C; sorted since the
        // order is not asserted.
        assertEquals(Arrays.asList("Song A", "Song C"), found);

        favourites.removeFavorite(songA);
        history.deleteRecent(songC);
        assertFalse(favourites.isFavorite(songA));
        // With nothing stored, the loader returns null rather than an empty collection.
        assertNull(RecentCollectionLoader.loadRecentCollection());
    }

    @Test
    public void renamingAPlaylistRenamesItAndClosesTheDialog() throws Exception {
        speaker = ServicePages.found(new LoopbackSpeaker());
        // Creates a playlist through the dialog that opens from My Playlists' More and back
        // buttons.
        ServicePages screens = new ServicePages().menu("My Music").tap("My Playlists").click(R.id.vmore).click(R.id.vback);
        com.galsaza.view.dlg.InputDialog dialog = (com.galsaza.view.dlg.InputDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.inputText.setText("Road");
        dialog.confirmView.performClick();
        ListView lists = screens.page().findViewById(R.id.vlist);
        // The edit button reopens the same dialog, already filled with the current name.
        lists.getAdapter().getView(0, null, lists).findViewById(R.id.vedit).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Road", dialog.inputText.getText().toString());
        dialog.inputText.setText("Trip");
        dialog.confirmView.performClick();
        ServicePages.idle(1);

        assertFalse(dialog.isShowing());
        // Renaming replaces the name, so the store holds only "Trip" and no "Road".
        assertEquals(Arrays.asList("Trip"), new com.galsaza.action.MusicFolderDao().getFolderNames());
        assertTrue(screens.click(R.id.vmore).text().contains("Trip\n"));
        // Removes the playlist so other tests start with none.
        new com.galsaza.action.MusicFolderDao().removeFolder("Trip");
    }

    /**
     * Joins the text of every TextView under the view, depth first, so an option row can be
     * matched by its label.
     */
    private static String text(View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            sb.append(text(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Lets a lambda report "not ready yet" by returning null.
     */
    private interface Probe<T> {
        T get();
    }

    /**
     * Polls every 20 ms for up to five seconds, idling the main looper between tries so posted UI
     * work can run; if the probe still returns null, assertNotNull fails the test.
     */
    private static <T> T waitFor(Probe<T> probe) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        T value = probe.get();
        while (value == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            value = probe.get();
        }
        assertNotNull(value);
        return value;
    }

    private static byte[] get(String url, String range, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        assertEquals(status, c.getResponseCode());
        // HttpURLConnection throws on getInputStream for error statuses, so a 404 returns null
        // without reading the body.
        if (status >= 400) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The Browse callback runs on this thread via run(), so the result is set before the
     * assertion; a failure stores its message, which the assertion then shows.
     */
    private DIDLContent browse(Service<?, ?> service, String id, BrowseFlag flag, long max) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        new Browse(service, id, flag, "*", 0, max) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) {
                result.set(didl);
            }

            @Override
            public void updateStatus(Status status) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String msg) {
                result.set(msg);
            }
        }.run();
        assertTrue(String.valueOf(result.get()), result.get() instanceof DIDLContent);
        return (DIDLContent) result.get();
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed so the media server can
        // bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Presents a plain UPnP stack through the AndroidUpnpService interface that the application's
     * upnpService field holds.
     */
    private static AndroidUpnpService wrap(final UpnpService service) {
        return new AndroidUpnpService() {
            public UpnpService get() {
                return service;
            }

            public UpnpServiceConfiguration getConfiguration() {
                return service.getConfiguration();
            }

            public Registry getRegistry() {
                return service.getRegistry();
            }

            public ControlPoint getControlPoint() {
                return service.getControlPoint();
            }
        };
    }

    /** The media store's audio table, answering the columns asked for, newest id first, by id or by album. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the requested columns are filled, looked up by name in COLUMNS.
            MatrixCursor cursor = new MatrixCursor(projection);
            List<Object[]> rows = new ArrayList<>(ROWS);
            // A sort order containing "desc" reverses the rows, giving newest id first, since ids
            // rise along ROWS.
            if (sortOrder != null && sortOrder.contains("desc")) {
                java.util.Collections.reverse(rows);
            }
            for (Object[] row : rows) {
                // A selection naming _ID keeps only rows whose id is among the arguments.
                if (args != null && selection != null && selection.contains(MediaStore.Audio.Media._ID)
                        && !Arrays.asList(args).contains(String.valueOf(row[0]))) {
                    continue;
                }
                // A selection starting with ALBUM= keeps only rows whose album, field 7, equals
                // the first argument.
                if (args != null && selection != null && selection.startsWith(MediaStore.Audio.Media.ALBUM + "=") && !args[0].equals(row[7])) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row[Arrays.asList(COLUMNS).indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
