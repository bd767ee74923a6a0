/*
 * Asks the package manager for this app's own launcher activities, then opens each one through
 * Host as the launcher would. For each screen it waits until the playlist list has at least one
 * row, lets 100 ms of playback pass, and prints every visible, nonempty text in the window's view
 * tree before closing the screen. The only assertion is that a launched activity is not finishing;
 * the rest is printed output. One Host serves all entries, and try-with-resources closes it at the
 * end, which stops the content server and destroys any screens and services still open.
 */
package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts each activity the manifest declares as a launcher entry, the way the host starts the
 * app, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherEntriesStartAndShowTheirScreens() throws Exception {
        // setPackage limits the query to this app's activities, so launcher entries of other
        // installed packages are not counted.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // With zero entries the loop never runs, and the test passes without launching anything.
        System.out.println("Launcher entries: " + entries.size());
        try (Host host = new Host()) {
            for (ResolveInfo entry : entries) {
                // asSubclass turns the resolved class name into an Activity class; a name that
                // resolves to a non-Activity class throws ClassCastException here.
                Activity activity = host.launch(Class.forName(entry.activityInfo.name).asSubclass(Activity.class));
                assertFalse(activity.isFinishing());
                // The playlist comes from the screen's manager, which may fetch a feed first.
                final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                // The adapter stays null until the manager's result arrives, so both checks are
                // needed; await fails the test after 20 s.
                host.await("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                // Lets 100 ms of main-looper time pass, so timed updates set going with the
                // playlist can show before the text is read.
                host.play(100);
                StringBuilder shown = new StringBuilder();
                collectText(activity.getWindow().getDecorView(), shown);
                System.out.println("== " + entry.activityInfo.name + " (" + activity.getTitle() + ")\n" + shown);
                host.finish(activity);
            }
        }
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE together with its
     * whole subtree, so text under a hidden or gone parent is left out; each TextView with text
     * adds one line indented by two spaces.
     */
    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }
}
