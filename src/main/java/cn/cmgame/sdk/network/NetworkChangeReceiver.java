/*
 * Makes a NetworkHelper detect the network again. The intent is never read, so any broadcast this
 * receiver is registered for starts a new detection.
 */
package cn.cmgame.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.cmgame.sdk.util.NetworkHelper;

/**
 * Detects the network type again whenever connectivity changes.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
	private final NetworkHelper helper;

	public NetworkChangeReceiver(NetworkHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		helper.setChecking(false);
		helper.detectNetwork();
	}
}
