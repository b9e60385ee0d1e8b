/*
 * Stops ScreenShotService when the user presses the home key or the recent-apps key. On
 * ACTION_CLOSE_SYSTEM_DIALOGS it reads the "reason" extra, and only for "homekey" or "recentapps"
 * does it check whether the service runs before calling stopService.
 */
package com.pelnelio.common.scrennshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelnelio.base.tools.ServiceUtils;

public class HomeKeyBroadCastReceiver extends BroadcastReceiver {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENTAPPS_KEY = "recentapps";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            final String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (TextUtils.equals(reason, SYSTEM_DIALOG_REASON_HOME_KEY) || TextUtils.equals(reason, SYSTEM_DIALOG_REASON_RECENTAPPS_KEY)) {
                // home键或者 recent apps键
                if (ServiceUtils.isServiceRunning(context, "com.pelnelio.common.scrennshot.ScreenShotService")) {
                    Intent intent1 = new Intent(context, ScreenShotService.class);
                    context.stopService(intent1);
                }
            }
        }
    }

}
