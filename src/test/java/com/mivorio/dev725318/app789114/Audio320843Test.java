/*
 * Drives the Audio320843 screen through ScreenTest's helpers, with host serving content, recording
 * request paths and advancing playback. Beyond list, controls, refresh, share and ringtone checks,
 * it shows that a second start loads the saved playlist instead of fetching the feed again, that
 * the current time blinks while paused, that a remote file's tags reach the track info through
 * Robolectric's metadata shadow, and that a failed status page is remembered so it is requested
 * only once. trackInfo() ties a context action to the dialog that answers it.
 */
package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Audio320843 driven as a user would, with the stand-in content served locally.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio320843Test extends ScreenTest<Audio320843> {
    /**
     * The live stream's URL, which the screen records in lastBadHtml once its status page fails.
     */
    private static final String STREAM = "http://localhost:8806/live/stream.mp3";
    /**
     * The remote interlude's URL; it keys the metadata shadow and appears in shared text.
     */
    private static final String INTERLUDE = "http://localhost:8806/Audio320843/interlude.wav";
    private static final String NOTE_1 = "http://localhost:8806/Audio320843/episode1.wav";

    public Audio320843Test() {
        super(Audio320843.class);
    }

    @Before
    public void setUp() throws Exception {
        open();
    }

    /** Asks for a row's track info and returns the dialog that answers. */
    private Dialog trackInfo(int position) throws Exception {
        // Action 6 asks for track info; once showingTrackInfo is true, the latest dialog is the
        // one that answered.
        contextAction(position, 6);
        host.await("the track info", () -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void openingExpandsItsFeedAndReopeningLoadsTheSavedPlaylist() throws Exception {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            rows.add(text(row(i), R.id.row_title) + ": " + text(row(i), R.id.row_description));
        }
        assertEquals("[Chime: A short chime, bundled with the app., Bells: Two bells, bundled with the app.,"
                + " Interlude: A short interlude, downloaded when played., Radio Hour Live: The live stream.,"
                + " Note one: The first note., Note two: The second note.]", rows.toString());
        assertEquals("No track", shownText(R.id.track_title));
        // Waiting for SAVED makes sure a file exists for the next start to load.
        host.await("the saved playlist", () -> Audio320843_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);

        // The manager's status outlives it; the next start still loads the saved playlist.
        host.finish(screen);
        open();
        assertEquals("Note one", text(row(4), R.id.row_title));
        // Only one feed request in all: the reopened screen loaded the saved playlist rather than
        // fetching the feed.
        assertEquals("[/Audio320843/feed.xml]", host.requests.toString());
    }

    @Test
    public void tappingARowPlaysItTheControlsFollowAndThePausedTimeBlinks() {
        row(1).performClick();
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Bells", shownText(R.id.track_title));
        assertEquals("0:03", shownText(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(row(1).isSelected() && !row(0).isSelected());
        host.play(1000);
        assertEquals("0:01", shownText(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Right after pausing the current time is hidden, and 500 ms later it shows again, so it
        // toggles while paused.
        assertFalse(shown(R.id.time_current));
        host.play(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(player.isPlaying());
        host.play(500);
        // Once playing again it stays shown after the same 500 ms.
        assertTrue(shown(R.id.time_current));

        click(R.id.next);
        assertEquals("Interlude", shownText(R.id.track_title));
        click(R.id.prev);
        // Prev from Interlude at row 2 goes back to Bells at row 1.
        assertEquals("Bells", player.getNowPlayingText());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        select(R.id.refresh);
        host.await("a second expansion", () -> host.requests.size() == 2);
        host.await("the new playlist", () -> adapter.getItem(4) != null
                && Audio320843_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertEquals("[/Audio320843/feed.xml, /Audio320843/feed.xml]", host.requests.toString());
        assertEquals(NOTE_1, adapter.getItem(4).uri);
    }

    @Test
    public void shareSendsTheNowPlayingOrTheChosenTrackWithARemoteTracksUrl() {
        row(2).performClick();
        host.run();
        select(R.id.share);
        assertEquals("Listening to Interlude " + INTERLUDE, sharedText());

        contextAction(4, 4);
        assertEquals("Listening to Note one " + NOTE_1, sharedText());
        // Chime is bundled, so its shared text has the title alone, unlike the remote tracks
        // above.
        contextAction(0, 4);
        assertEquals("Listening to Chime", sharedText());
    }

    @Test
    public void trackInfoShowsALiveStreamsListenersAndSongAndABundledTracksOwnFields() throws Exception {
        Dialog info = trackInfo(3);
        assertEquals("Radio Hour Live\n\nStand-in Radio - Silence", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Stream is online\nListeners: 1 (2 unique)\nPeak listeners: 3\nMax listeners: 32\nBitrate: 32 kbps",
                text(info.getWindow().getDecorView(), R.id.shoutcast_text));

        // Reopened: Robolectric prepares a managed dialog only when it first creates it.
        host.finish(screen);
        open();
        info = trackInfo(0);
        assertEquals("Chime", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short chime, bundled with the app.", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAFileShowsItsOwnTags() throws Exception {
        // Registers title, artist, album and year tags for the interlude's URL with Robolectric's
        // retriever shadow; the dialog shows them beside the item's own description.
        ShadowMediaMetadataRetriever.addMetadata(INTERLUDE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Interlude in A");
        ShadowMediaMetadataRetriever.addMetadata(INTERLUDE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
        ShadowMediaMetadataRetriever.addMetadata(INTERLUDE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
        ShadowMediaMetadataRetriever.addMetadata(INTERLUDE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        View info = trackInfo(2).getWindow().getDecorView();
        assertEquals("Interlude in A", text(info, R.id.title_text));
        assertEquals("The Stand-ins", text(info, R.id.artist_text));
        assertEquals("Samples", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A short interlude, downloaded when played.", text(info, R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsItsTitleAndIsNotAskedAgain() throws Exception {
        // Making the status page fail drives the stream's info down its error path.
        host.gone.add("/live/7.html");
        Dialog info = trackInfo(3);
        assertEquals("Radio Hour Live", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(STREAM, screen.lastBadHtml);

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertFalse(screen.showingTrackInfo);
        trackInfo(3);
        // Asking again made no second request: the status page appears once among the recorded
        // paths.
        assertEquals(1, Collections.frequency(host.requests, "/live/7.html"));
    }

    @Test
    public void ringtoneItemStartsSetRingtoneServiceAndRefusesALiveStream() {
        // Both permissions are granted so the ringtone action goes on to start SetRingtoneService.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        contextAction(0, 1);
        Intent started = host.started.get(host.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Audio320843/chime.wav", item.uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                started.getIntExtra("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_TYPE", -1));

        // Row 3 is the live stream, which the ringtone action refuses with a toast.
        contextAction(3, 1);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }
}
