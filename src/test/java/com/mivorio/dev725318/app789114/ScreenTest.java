package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * What the playlist screens' tests share: the device (Host), the screen under test opened from
 * its launcher entry, the ways a user works it (rows, buttons, the options menu, a row's context
 * menu, what gets shared), and the jobs every screen does word for word alike: its shuffle and
 * repeat modes, and the highlighted row following a move while stopped.
 */
abstract class ScreenTest<A extends Activity> {
    private final Class<A> type;
    Host host;
    A screen;

    ScreenTest(Class<A> type) {
        this.type = type;
    }

    @Before
    public void startDevice() throws Exception {
        host = new Host();
    }

    @After
    public void closeDevice() {
        host.close();
    }

    /** Opens the screen and waits for its playlist; each screen's playlist here has six tracks. */
    void open() throws Exception {
        screen = host.launch(type);
        // Waits for all six rows, not just the first.
        host.await("the playlist", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The row at position, laid out on a tall screen so that it exists. */
    View row(int position) {
        final RecyclerView list = list();
        // 4000 px tall, so all six rows are laid out; findViewHolderForAdapterPosition gives null
        // for a row that is not.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of a view of the screen. */
    String shownText(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks a view of the screen and runs what that starts. */
    void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** The screen's options menu, created and prepared as the action bar does. */
    Menu optionsMenu() {
        final Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // Preparing sets the checked states read back later.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks an item of the options menu and runs what that starts. */
    void select(int itemId) {
        // A fresh menu each time, so its items reflect the current modes.
        screen.onOptionsItemSelected(optionsMenu().findItem(itemId));
        host.run();
    }

    /** Long-presses a row and picks the context menu item of the given action group. */
    void contextAction(int position, int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // The first item of the group is picked.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    @Test
    public void shuffleAndRepeatChangeTheModesWhichSurviveARestart() throws Exception {
        // A subclass may have opened the screen already; that one is then used.
        if (screen == null) {
            open();
        }
        // Starts the first row playing before the modes change.
        row(0).performClick();
        host.run();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The first press of the repeat indicator goes to repeating the current track; the menu
        // then sets all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        select(R.id.repeat_mode_all);
        AudioService player = host.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // The reopened screen must show both modes checked again.
        host.finish(screen);
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void nextWhileStoppedMovesTheHighlightedRow() throws Exception {
        if (screen == null) {
            open();
        }
        row(0).performClick();
        host.run();
        // Stops through the menu, so next runs while stopped.
        select(R.id.stop);
        click(R.id.next);
        assertTrue(row(1).isSelected() && !row(0).isSelected());
    }

    /** The class of the screen that the player's notification opens. */
    String notificationTarget() {
        // The target of the content intent of the player's last foreground notification.
        return shadowOf(shadowOf(host.service(AudioService.class)).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName();
    }

    /** The text the screen last sent to share. */
    String sharedText() {
        // Takes the started activity out of the queue, so each call sees the next one. It fails if
        // there is none.
        final Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }
}
