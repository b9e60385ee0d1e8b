/*
 * Robolectric tests for how the app reacts to system events: the screenshot listener service
 * started when a game is opened with isjietu, the home key closing system dialogs, and
 * connectivity broadcasts. openWithListener installs a game package, opens it through
 * AppActivity.m_AppRecommend and runs the ScreenShotService that this started. addImage then does
 * what the media store would, inserting a row and notifying observers. Results come from game
 * messages, the service's self-stop flag, stopped-service records and toasts, and the main looper
 * is idled after each event so queued handlers run first.
 */
package com.pelnelio.common.scrennshot;

import static com.pelnelio.common.TestHost.gameMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.time.Duration;
import java.util.Collections;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    /**
     * The single message the listener is expected to send, naming the package it was opened for.
     */
    private static final String SCREENSHOT = "screenShot {\"package\":\"com.bailin.brnn\"}";

    private AppActivity activity;
    /**
     * Shadow of the application, used to read which services the code started or stopped.
     */
    private ShadowApplication app;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        app = shadowOf(activity.getApplication());
    }

    /** Opens an installed game with isjietu, as the game does, and runs the listener it starts. */
    private ServiceController<ScreenShotService> openWithListener(int validsec) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.bailin.brnn";
        shadowOf(activity.getPackageManager()).installPackage(info);
        AppActivity.m_AppRecommend.openApp(new JSONObject().put("package", "com.bailin.brnn")
                .put("isjietu", true).put("validsec", validsec));
        Intent intent = app.getNextStartedService();
        assertEquals(ScreenShotService.class.getName(), intent.getComponent().getClassName());
        // create followed by one startCommand runs the service as the system would for the queued
        // intent.
        return Robolectric.buildService(ScreenShotService.class, intent).create().startCommand(0, 1);
    }

    /** Adds an image to the media store and notifies, as the system does when one is saved. */
    private void addImage(String folder, String name, long dateAddedSec) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, folder);
        // The DATE_ADDED update runs only when the wanted time differs from now(), so a row meant
        // to be new keeps the time the insert gave it.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (dateAddedSec != now()) {
            values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateAddedSec);
            activity.getContentResolver().update(uri, values, null, null);
        }
        // The listener reacts to this change notice; idling the looper runs its callback before
        // the caller asserts.
        activity.getContentResolver().notifyChange(uri, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long now() {
        // Seconds since the epoch, the same unit as DATE_ADDED, so now() - 3600 means one hour
        // back.
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void newCaptureImageTellsTheGameOnceAndStops() throws Exception {
        ServiceController<ScreenShotService> service = openWithListener(30);

        // Neither of the first two images is reported: one lies outside Pictures/Screenshots with
        // a camera-style name, the other is dated 3600 seconds back, and the service keeps
        // running.
        addImage("DCIM/Camera/", "IMG_0001.jpg", now());
        addImage("Pictures/Screenshots/", "Screenshot_old.png", now() - 3600);
        assertFalse(gameMessages().contains(SCREENSHOT));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Two new screenshots give exactly one message, because the first one makes the service
        // stop itself, so the second is never reported.
        addImage("Pictures/Screenshots/", "Screenshot_20261212.png", now());
        addImage("Pictures/Screenshots/", "Screenshot_20261213.png", now());
        assertEquals(Collections.singletonList(SCREENSHOT), gameMessages());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void listenerStopsWhenValidsecRunsOut() throws Exception {
        ServiceController<ScreenShotService> service = openWithListener(5);
        // idleFor moves the looper clock 6 seconds, past the 5 second validsec, so the delayed
        // stop runs; a screenshot after that brings no message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        addImage("Pictures/Screenshots/", "Screenshot_late.png", now());
        assertFalse(gameMessages().contains(SCREENSHOT));
    }

    private void closeSystemDialogs(String reason) {
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeKeyStopsTheRunningListener() {
        // The running-services list is seeded with ScreenShotService so the receiver sees the
        // listener as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, ScreenShotService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        // Only the homekey reason stops the service; globalactions leaves it running.
        closeSystemDialogs("globalactions");
        assertNull(app.getNextStoppedService());

        closeSystemDialogs("homekey");
        assertEquals(ScreenShotService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void connectivityChangeTellsTheGame() {
        // The default shadow reports an active network, so the first broadcast gives connect 1.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gameMessages().contains("netWorkChange {\"connect\":\"1\"}"));

        // With no active network the game is told connect 0 and the user gets a toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gameMessages().contains("netWorkChange {\"connect\":\"0\"}"));
        assertEquals("没有网络", ShadowToast.getTextOfLatestToast());
    }
}
