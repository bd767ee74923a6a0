/*
 * Exercises the Audio337028 screen end to end through the ScreenTest helpers: setUp opens the
 * screen, then each test acts on playlist rows, menu items and context actions. Each test checks
 * the views, the bound AudioService, the intents that were started or the paths the host served.
 * The host object is the shared state across these steps: it advances and waits (run, play,
 * await), logs served paths in requests, fails paths listed in gone, and records started intents.
 * Dialog checks must wait on a screen flag before reading the latest dialog.
 */
package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Audio337028 driven as a user would, with the stand-in content served locally.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio337028Test extends ScreenTest<Audio337028> {
    /**
     * Expected item uris are built from this prefix, e.g. CONTENT + "tide.wav", and compared as
     * whole strings.
     */
    private static final String CONTENT = "http://localhost:8806/audio337028/";
    /**
     * Path of the live stream's status page as it appears in host.requests; putting it in
     * host.gone makes that request fail.
     */
    private static final String STATUS_PAGE = "/live/7.html";

    public Audio337028Test() {
        super(Audio337028.class);
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts with the screen open; a test that needs a fresh instance calls
        // host.finish and then open() again.
        open();
    }

    /** Asks for a row's track info and waits for the dialog that shows it. */
    private Dialog trackInfo(int position) throws Exception {
        // Context action 6 asks for track info; the latest dialog is read only after the screen's
        // showingTrackInfo flag turns true, since an earlier read could pick up another dialog or
        // none.
        contextAction(position, 6);
        host.await("the track info", () -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private int statusPageRequests() {
        // Counts while holding the list's lock so it cannot change mid-count; frequency counts
        // every occurrence, so a second fetch of the page would give 2.
        synchronized (host.requests) {
            return Collections.frequency(host.requests, STATUS_PAGE);
        }
    }

    @Test
    public void openingShowsThePlaylistExpandedFromItsArraysAndFeed() {
        // Only the first six rows are read, each as "title: description", and their order is part
        // of the expectation.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            rows.add(text(row(i), R.id.row_title) + ": " + text(row(i), R.id.row_description));
        }
        assertEquals("[Foghorn: A low horn across the water, Gulls: Gulls over the quay,"
                + " Turning Tide: The tide turning at the harbour wall, Harbour Radio: Live from the harbour,"
                + " Morning Boats: The fishing boats go out, Evening Nets: The nets come in]", rows.toString());
        // With nothing chosen yet, the header shows the no-track text.
        assertEquals("No track", shownText(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() {
        row(1).performClick();
        // host.run is called before reading the service so the click's effects have taken place.
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Gulls", shownText(R.id.track_title));
        assertEquals("0:03", shownText(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(row(1).isSelected() && !row(0).isSelected());
        // The player's notification leads back to this screen
        assertEquals(Audio337028.class.getName(), notificationTarget());

        // Advancing playback by 1000 ms makes the current time read 0:01 in the m:ss format.
        host.play(1000);
        assertEquals("0:01", shownText(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        // From Gulls at row 1, next goes to row 2, Turning Tide; two prev presses go back to row
        // 0, Foghorn, where the service text and header agree.
        click(R.id.next);
        assertEquals("Turning Tide", shownText(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Foghorn", player.getNowPlayingText());
        assertEquals("Foghorn", shownText(R.id.track_title));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // Row 4's item is kept so the wait can tell when the adapter holds a newly built item in
        // its place.
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        AudioItem episode = adapter.getItem(4);
        select(R.id.refresh);
        // Waiting also for SAVED means the refreshed playlist has been stored before the request
        // log is read.
        host.await("the new playlist", () -> adapter.getItem(4) != episode
                && Audio337028_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        // Two fetches of the feed: one when the screen opened and one for the refresh.
        assertEquals("[/audio337028/feed.xml, /audio337028/feed.xml]", host.requests.toString());
        assertEquals(CONTENT + "episode-1.wav", adapter.getItem(4).uri);
    }

    @Test
    public void shareSendsTheNowPlayingOrTheChosenTrack() {
        row(2).performClick();
        host.run();
        // The share menu item sends the now-playing track, here row 2.
        select(R.id.share);
        assertEquals("Listening to Turning Tide " + CONTENT + "tide.wav", sharedText());

        // Context action 4 shares the chosen row, row 4, not the track that is playing.
        contextAction(4, 4);
        assertEquals("Listening to Morning Boats " + CONTENT + "episode-1.wav", sharedText());
    }

    @Test
    public void trackInfoShowsALiveStreamsListenersAndSongAndABundledTracksTitle() throws Exception {
        Dialog info = trackInfo(3);
        // For the live stream the title adds, after a blank line, what the status page reports,
        // and the shoutcast text lists its listener figures.
        assertEquals("Harbour Radio\n\nStand-in Radio - Silence", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Stream is online\nListeners: 1 (2 unique)\nPeak listeners: 3\nMax listeners: 32\nBitrate: 32 kbps",
                text(info.getWindow().getDecorView(), R.id.shoutcast_text));

        // Reopened: Robolectric prepares a managed dialog only when it first creates it.
        host.finish(screen);
        open();
        info = trackInfo(0);
        assertEquals("Foghorn", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A low horn across the water", text(info.getWindow().getDecorView(), R.id.description_text));
        // A bundled track has no status page, so the stream details view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aFailingStatusPageShowsTheTitleOnlyAndIsNotAskedAgain() throws Exception {
        host.gone.add(STATUS_PAGE);
        Dialog info = trackInfo(3);
        assertEquals("Harbour Radio", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The failed lookup made exactly one request to the status page.
        assertEquals(1, statusPageRequests());

        // Even with the page back, the stream that failed is not queried again.
        host.gone.clear();
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        trackInfo(3);
        assertEquals(1, statusPageRequests());
    }

    @Test
    public void ringtoneItemStartsSetRingtoneServiceAndRefusesALiveStream() {
        // Both permissions are granted first so the test checks the started intent rather than a
        // permission request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // Context action 1 on row 0 asks to set the track as ringtone; the last intent in
        // host.started is the one it produced.
        contextAction(0, 1);
        Intent started = host.started.get(host.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_ITEM");
        assertEquals("foghorn.wav", item.uri);
        // The -1 default below makes a missing ringtone type extra fail the comparison instead of
        // matching.
        assertEquals("Audio337028/playlist_789114_725318_337028",
                started.getStringExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                started.getIntExtra("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_TYPE", -1));

        // Row 3 is the live stream, so the same action shows a toast and the last intent check
        // above does not apply.
        contextAction(3, 1);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }
}
