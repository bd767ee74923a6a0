/*
 * Drives the Audio306538 screen through ScreenTest's helpers: open() starts the screen, row(),
 * click(), select() and contextAction() act on it, and host runs the looper, advances playback,
 * records HTTP request paths and started services, and can make paths fail. Each test begins with
 * a freshly opened screen whose list already holds the six items built from the app's arrays and
 * feed. Checks cover the list, playback controls, refresh, share, track info and the ringtone
 * action.
 */
package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio306538 driven as a user would, with the stand-in content served locally.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio306538Test extends ScreenTest<Audio306538> {
    /**
     * Row 4 of the list, the feed's first episode.
     */
    private static final String EPISODE_1 = "http://localhost:8806/podcast/episode1.wav";

    public Audio306538Test() {
        super(Audio306538.class);
    }

    @Before
    public void setUp() throws Exception {
        open();
    }

    @Test
    public void openingShowsThePlaylistExpandedFromItsArraysAndFeed() {
        List<String> rows = new ArrayList<>();
        // Six rows: the four entries from the arrays and the feed's two episodes.
        for (int i = 0; i < 6; i++) {
            View row = row(i);
            rows.add(text(row, R.id.row_title) + ": " + text(row, R.id.row_description));
        }
        assertEquals("[Chime: A bundled chime., Tone: A bundled tone., Remote file: A file fetched over HTTP.,"
                + " Live stream: A live stream with a SHOUTCAST status page., Episode 1: A low tone.,"
                + " Episode 2: A <b>higher</b> tone.]", rows.toString());
        // Before anything plays, the track title reads "No track".
        assertEquals("No track", shownText(R.id.track_title));
        // No parent screen is declared, so the bar offers no Up
        assertEquals("Sampler", screen.getActionBar().getTitle());
        assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() {
        row(1).performClick();
        // Running the looper lets the click reach AudioService before its state is read.
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Tone", shownText(R.id.track_title));
        // In m:ss form "0:03" means a length from 3000 to 3999 ms.
        assertEquals("0:03", shownText(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(row(1).isSelected() && !row(0).isSelected());
        // The player's notification leads back to this screen
        assertEquals(Audio306538.class.getName(), notificationTarget());

        // Advancing playback 1000 ms makes the current time read "0:01".
        host.play(1000);
        assertEquals("0:01", shownText(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        // Next moves from Tone at row 1 to Remote file at row 2; the two prevs then go back to row
        // 1 and row 0, Chime.
        click(R.id.next);
        assertEquals("Remote file", shownText(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Chime", player.getNowPlayingText());
        assertEquals("Chime", shownText(R.id.track_title));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        select(R.id.refresh);
        // Refresh makes a second feed request; the test waits for it, then for row 4 to be filled
        // again and the status to reach SAVED.
        host.await("a second expansion", () -> host.requests.size() == 2);
        host.await("the new playlist", () -> ((PlaylistAdapter) adapter).getItem(4) != null
                && Audio306538_PlaylistManager.loadStatus(screen) == PlaylistStatus.SAVED);
        // Both requests are for the feed only; no other path was fetched.
        assertEquals("[/podcast/feed.xml, /podcast/feed.xml]", host.requests.toString());
        assertEquals(EPISODE_1, ((PlaylistAdapter) adapter).getItem(4).uri);
    }

    @Test
    public void shareSendsTheNowPlayingOrTheChosenTrack() {
        row(2).performClick();
        host.run();
        select(R.id.share);
        assertEquals("Listening to Remote file http://localhost:8806/files/remote.wav", sharedText());

        // Action 4 on row 4 shares that row, even though another track is playing.
        contextAction(4, 4);
        assertEquals("Listening to Episode 1 " + EPISODE_1, sharedText());
    }

    @Test
    public void trackInfoShowsALiveStreamsListenersAndSongAndABundledTracksOwnFields() throws Exception {
        // Action 6 on row 3, the live stream, opens track info; the title text joins the item
        // title and the song from the stream's status page.
        contextAction(3, 6);
        host.await("the stream's track info", () -> screen.showingTrackInfo);
        View info = screen.trackInfoView;
        assertEquals("Live stream\n\nStand-in Radio - Silence", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 1 (2 unique)\nPeak listeners: 3\nMax listeners: 32\nBitrate: 32 kbps",
                text(info, R.id.shoutcast_text));

        // Reopened: Robolectric prepares a managed dialog only when it first creates it.
        host.finish(screen);
        open();
        contextAction(0, 6);
        // Row 0 is a bundled asset: its own description shows and the stream status text is
        // hidden.
        host.await("the asset's track info", () -> screen.showingTrackInfo);
        info = screen.trackInfoView;
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("A bundled chime.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamWhoseStatusPageIsGoneShowsItsTitleAlone() throws Exception {
        // Making the status page fail leaves only the item title, with the status text hidden.
        host.gone.add("/live/7.html");
        contextAction(3, 6);
        host.await("the stream's track info", () -> screen.showingTrackInfo);
        assertEquals("Live stream", text(screen.trackInfoView, R.id.title_text));
        assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtoneItemStartsSetRingtoneServiceAndRefusesALiveStream() {
        // Both permissions are granted so the ringtone action goes on to start SetRingtoneService.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        contextAction(0, 1);
        // The last service started is the one the ringtone action launched.
        Intent started = host.started.get(host.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Audio306538/chime.wav", item.uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                started.getIntExtra("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_TYPE", -1));

        // Row 3 is the live stream, which the ringtone action refuses with a toast.
        contextAction(3, 1);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }
}
