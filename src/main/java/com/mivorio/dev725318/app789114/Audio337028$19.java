/*
 * Failure path for the track-info lookup: removes dialog 3 and shows a long toast saying the info
 * could not be fetched.
 */
package com.mivorio.dev725318.app789114;

import android.widget.Toast;

final class Audio337028$19 implements Runnable {
    final Audio337028 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio337028$19(final Audio337028 audio) {
        this.outer = audio;
    }
}
