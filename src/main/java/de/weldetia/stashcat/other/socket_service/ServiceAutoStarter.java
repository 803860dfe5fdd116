/*
 * Declares a wakeful broadcast receiver whose onReceive handler returns without acting on the
 * intent it receives.
 */
package de.weldetia.stashcat.other.socket_service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ServiceAutoStarter extends WakefulBroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
