/*
 * Checks that the ringtone service copies a bundled asset into the public notifications folder,
 * registers it with a fake MediaStore provider and makes it the default notification sound, and
 * that a missing asset gives an error broadcast and registers nothing. MediaStoreProvider keeps
 * each inserted ContentValues in a list and answers with the row's 1-based position as its id;
 * getType reads the MIME type back from that row. setAsNotification starts the service with the
 * same extras the screens send, records each RINGTONE_SET or ERROR local broadcast, and returns
 * once the first one has arrived, waiting with TrackInfoTaskTest.await.
 */
package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev725318.app789114.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The provider instance registered for this test; the assertions read its rows to see what the
     * service inserted.
     */
    private MediaStoreProvider media;

    /** Stands in for the device's MediaStore: keeps inserted rows, answers their MIME type. */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids start at 1: the first insert returns the URI with /1 appended, the second with
            // /2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Reverses the id given by insert, so id 1 reads rows index 0; an id with no row
            // throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUpMediaStore() {
        // Registers the provider under the "media" authority that MediaStore content URIs use.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // RingtoneManager asks for the type with the user id in the authority.
        ShadowContentResolver.registerProviderInternal("0@media", media);
    }

    /** Starts the service with an asset item as the screens do; returns the actions it broadcast. */
    private List<String> setAsNotification(String assetName) throws Exception {
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(assetName, "Track one", "", AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio306538")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // Builds, creates and starts the service with startId 1 in one chain; startCommand
        // delivers the intent given to buildService.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Idles the main looper, where local broadcasts are delivered, for up to 10 s until at
        // least one action is recorded.
        TrackInfoTaskTest.await(() -> !actions.isEmpty());
        return actions;
    }

    @Test
    public void bundledAssetBecomesDefaultNotificationSound() throws Exception {
        assertEquals(PREFIX + "RINGTONE_SET", setAsNotification("chime.wav").get(0));

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // Uses the default sound URI's id to find the inserted row, with the same 1-based mapping
        // the provider uses.
        ContentValues row = media.rows.get((int) ContentUris.parseId(sound) - 1);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy keeps the asset's file name and sits in the public notifications directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "chime.wav"), copy);
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open("Audio306538/chime.wav")) {
            byte[] buffer = new byte[4096];
            // Reads the asset in 4096-byte chunks until read returns -1, so the whole file is
            // compared byte for byte with the copy.
            for (int n; (n = in.read(buffer)) != -1; ) {
                asset.write(buffer, 0, n);
            }
        }
        assertArrayEquals(asset.toByteArray(), Files.readAllBytes(copy.toPath()));
        // Of the three kinds only notification is set, which matches the TYPE_NOTIFICATION the
        // service was asked for.
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void unreadableFileBroadcastsError() throws Exception {
        // This name has no asset in the Audio306538 folder, so the first broadcast is expected to
        // be ERROR.
        assertEquals(PREFIX + "ERROR", setAsNotification("missing.wav").get(0));
        // A failed copy must leave the default notification sound unset and the provider without
        // rows.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(media.rows.isEmpty());
    }
}
