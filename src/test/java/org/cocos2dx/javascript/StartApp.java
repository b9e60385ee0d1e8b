/*
 * Starts AppActivity under Robolectric, installs one package through the shadow package manager,
 * then builds an app list and prints what checkAppInstall returns for it.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs AppActivity under Robolectric and plays the game's part for one call.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.bailin.brnn";
        // Only com.bailin.brnn is installed, so the two entries in the list below differ in their
        // installed state.
        shadowOf(activity.getPackageManager()).installPackage(installed);

        // Each entry of appInstallArray is an object keyed "package".
        JSONObject prms = new JSONObject().put("appInstallArray", new JSONArray()
                .put(new JSONObject().put("package", "com.bailin.brnn"))
                .put(new JSONObject().put("package", "com.bailin.ddz")));
        // Prints true only when the static m_AppActivity holds this started instance.
        System.out.println("AppActivity started: " + (AppActivity.m_AppActivity == activity));
        System.out.println("checkAppInstall(com.bailin.brnn, com.bailin.ddz) = "
                + AppActivity.m_AppRecommend.checkAppInstall(prms));
    }
}
