/*
 * Starts RalrevioService whenever a broadcast this receiver is registered for arrives, using the
 * context the system passes in.
 */
package com.ralrevio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RalrevioBroadcastReceiver extends BroadcastReceiver
{
	private Engine mEngine;
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context, RalrevioService.class);
        context.startService(startServiceIntent);
    }
}
