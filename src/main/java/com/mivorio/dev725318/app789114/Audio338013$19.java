/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev725318.app789114;

import android.widget.Toast;

final class Audio338013$19 implements Runnable {

	final Audio338013 owner;

	Audio338013$19(Audio338013 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
