/*
 * Runnable that removes dialog 3 and shows a long toast saying track info couldn't be fetched,
 * using the owner as context.
 */
package com.mivorio.dev725318.app789114;

import android.widget.Toast;

final class Audio306538$19
        implements Runnable {
    final Audio306538 owner;

    Audio306538$19(Audio306538 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
