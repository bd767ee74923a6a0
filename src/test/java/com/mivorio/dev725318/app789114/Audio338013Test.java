package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio338013 driven as a user would, with the stand-in content served locally.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio338013Test extends ScreenTest<Audio338013> {
    /**
     * The served address of the bundled Wind in the Grass track.
     */
    private static final String WIND = "http://localhost:8806/audio338013/wind.wav";
    /**
     * The feed's first episode, which sits at row 4.
     */
    private static final String EPISODE_1 = "http://localhost:8806/audio338013/episode-1.wav";
    /**
     * Each opening or refresh adds one request for this path to host.requests.
     */
    private static final String FEED = "/audio338013/feed.xml";

    public Audio338013Test() {
        super(Audio338013.class);
    }

    /**
     * Returns the dialog's decor view, which is where the info texts are looked up.
     */
    private View trackInfo(int position) throws Exception {
        contextAction(position, 6);
        host.await("the track info", () -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Bounded by the adapter's count, so extra or missing rows change the printed list.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            View row = row(i);
            rows.add(text(row, R.id.row_title) + ": " + text(row, R.id.row_description));
        }
        return rows;
    }

    @Test
    public void openingExpandsTheArraysAndFeedIntoTheList() throws Exception {
        open();
        assertEquals("[Skylark: A lark high over the field, Brook: Water over the stones,"
                + " Wind in the Grass: The wind crossing the meadow, Meadow Radio: Live from the meadow,"
                + " Dawn Chorus: The hedgerow wakes, Haymaking: The field is cut]", rows().toString());
        // Opening fetches the feed exactly once.
        assertEquals("[" + FEED + "]", host.requests.toString());
        assertEquals("No track", shownText(R.id.track_title));
        assertEquals("Meadow", screen.getTitle().toString());
    }

    @Test
    public void anEmptySavedPlaylistIsExpandedAgain() throws Exception {
        // Saves a playlist built with no items under the file the screen reads. Opening must still
        // fetch the feed and fill row 4.
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(Audio338013.class.getName(), null).build())
                .save(host.app, "Audio338013_playlist.json");
        open();
        assertEquals("[" + FEED + "]", host.requests.toString());
        assertEquals(EPISODE_1, ((PlaylistAdapter) list().getAdapter()).getItem(4).uri);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() throws Exception {
        open();
        row(1).performClick();
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Brook", shownText(R.id.track_title));
        assertEquals("0:03", shownText(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(row(1).isSelected() && !row(0).isSelected());
        // The player's notification leads back to this screen
        assertEquals(Audio338013.class.getName(), notificationTarget());

        host.play(1000);
        assertEquals("0:01", shownText(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        click(R.id.next);
        assertEquals("Wind in the Grass", shownText(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Skylark", player.getNowPlayingText());
        assertEquals("Skylark", shownText(R.id.track_title));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        open();
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        select(R.id.refresh);
        // The request count is awaited as well, so the assertion below cannot run before the
        // second feed fetch.
        host.await("the new playlist", () -> host.requests.size() == 2 && adapter.getItem(4) != null
                && Audio338013_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertEquals("[" + FEED + ", " + FEED + "]", host.requests.toString());
        assertEquals(EPISODE_1, adapter.getItem(4).uri);
    }

    @Test
    public void shareSendsTheNowPlayingOrTheChosenTrack() throws Exception {
        open();
        row(2).performClick();
        host.run();
        select(R.id.share);
        assertEquals("Listening to Wind in the Grass " + WIND, sharedText());

        contextAction(4, 4);
        assertEquals("Listening to Dawn Chorus " + EPISODE_1, sharedText());
        // Skylark is a bundled row, and its shared text carries only the title, with no address.
        contextAction(0, 4);
        assertEquals("Listening to Skylark", sharedText());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusAndABundledTracksTitleAndDescription() throws Exception {
        open();
        View info = trackInfo(3);
        assertEquals("Meadow Radio\n\nStand-in Radio - Silence", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 1 (2 unique)\nPeak listeners: 3\nMax listeners: 32\nBitrate: 32 kbps",
                text(info, R.id.shoutcast_text));
        // The live stream keeps its item description beside the stream status.
        assertEquals("Live from the meadow", text(info, R.id.description_text));

        // Reopened: Robolectric prepares a managed dialog only when it first creates it.
        host.finish(screen);
        open();
        info = trackInfo(0);
        assertEquals("Skylark", text(info, R.id.title_text));
        assertEquals("A lark high over the field", text(info, R.id.description_text));
        // With no file tags, the artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheFilesOwnTagsOrForAnUnreadableFileTheItemsOwn() throws Exception {
        // Tags are registered by data source, so they apply when the wind track's address is read.
        DataSource wind = DataSource.toDataSource(WIND);
        ShadowMediaMetadataRetriever.addMetadata(wind, MediaMetadataRetriever.METADATA_KEY_TITLE, "Grass Song");
        ShadowMediaMetadataRetriever.addMetadata(wind, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Field");
        ShadowMediaMetadataRetriever.addMetadata(wind, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Summer");
        ShadowMediaMetadataRetriever.addMetadata(wind, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Reading episode 1 throws, so its info must fall back to the item's own title and
        // description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EPISODE_1), new IllegalArgumentException());
        open();
        View info = trackInfo(2);
        assertEquals("Grass Song", text(info, R.id.title_text));
        assertEquals("The Field", text(info, R.id.artist_text));
        assertEquals("Summer", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("The wind crossing the meadow", text(info, R.id.description_text));

        // Reopened, because a managed dialog is prepared only when it is first created.
        host.finish(screen);
        open();
        info = trackInfo(4);
        assertEquals("Dawn Chorus", text(info, R.id.title_text));
        assertEquals("The hedgerow wakes", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void ringtoneItemStartsSetRingtoneServiceWithTheAssetFolderAndRefusesALiveStream() throws Exception {
        open();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // Row 1 is the bundled brook track.
        contextAction(1, 1);
        Intent started = host.started.get(host.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_ITEM");
        assertEquals("brook.wav", item.uri);
        // The asset folder of this screen's playlist.
        assertEquals("Audio338013/playlist_789114_725318_338013",
                started.getStringExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                started.getIntExtra("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_TYPE", -1));

        // Row 3 is the live stream, which is refused with a toast.
        contextAction(3, 1);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }
}
