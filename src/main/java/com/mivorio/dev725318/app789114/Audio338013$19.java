package com.mivorio.dev725318.app789114;

import android.widget.Toast;

final class Audio338013$19 implements Runnable {

	final /* synthetic */ Audio338013 val$activity;

	Audio338013$19(Audio338013 audio338013) {
		val$activity = audio338013;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast when track info can't be fetched.
		val$activity.removeDialog(3);
		Toast.makeText(val$activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
