/*
 * Robolectric tests of BailinAPPRecommend against a local TestHost that serves a 50,000-byte apk.
 * They open installed and missing apps, check install and download state, drive the update
 * dialogs, download through BailinDownLoadService and the progress dialog, and replay package
 * broadcasts. Robolectric only records started services and activities, so tests pop them from
 * ShadowApplication and run services themselves. Background downloads are awaited by polling the
 * main looper with waitFor, and game messages are read from the log under AndroidNDKHelper's tag.
 */
package com.pelnelio.common.download;

import static com.pelnelio.common.TestHost.gameMessages;
import static com.pelnelio.common.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.pelnelio.base.tools.StoreData;
import com.pelnelio.common.TestHost;
import com.pelnelio.common.scrennshot.ScreenShotService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BailinAPPRecommendTest {
    /**
     * Static, so every setUp refills it; the (byte) i pattern makes a shifted or truncated copy
     * fail assertArrayEquals.
     */
    private static final byte[] APK = new byte[50000];

    private TestHost server;
    private AppActivity activity;
    private BailinAPPRecommend recommend;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) i;
        }
        server = new TestHost();
        server.files.put("/com.bailin.ddz.apk", APK);
        // setup() runs onCreate, which fills AppActivity.m_AppRecommend, and the test takes that
        // instance rather than building its own.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        recommend = AppActivity.m_AppRecommend;
        app = shadowOf(activity.getApplication());
        // Storage is mounted by default; only openAppErrorBranches turns it off.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Makes the package manager report pkg as installed, without a launcher activity unless
     * addLauncher is also called.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Plays the system's part: runs the service that the app asked for last. */
    private Intent runStartedService() {
        Intent intent = app.getNextStartedService();
        assertEquals(BailinDownLoadService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1; the intent given to buildService is the one onStartCommand
        // receives.
        Robolectric.buildService(BailinDownLoadService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private Intent waitForInstaller() throws Exception {
        Intent[] started = new Intent[1];
        // The one-element array carries the popped intent out of the lambda, and the polling also
        // lets posted main-thread work run while the download thread finishes.
        waitFor(() -> (started[0] = app.getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        return started[0];
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void openAppStartsInstalledAppWithTipAndScreenShotListener() throws Exception {
        install("com.bailin.brnn");
        TestHost.addLauncher(activity, "com.bailin.brnn");

        // isjietu true asks for the screenshot listener, and validsec is passed through unchanged.
        recommend.openApp(new JSONObject().put("package", "com.bailin.brnn").put("tiptxt", "分享截图")
                .put("isjietu", true).put("validsec", 30));
        // Runs posted work, such as the toast, before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("com.bailin.brnn.Main", app.getNextStartedActivity().getComponent().getClassName());
        assertEquals("分享截图", ShadowToast.getTextOfLatestToast());
        Intent listener = app.getNextStartedService();
        assertEquals(ScreenShotService.class.getName(), listener.getComponent().getClassName());
        assertEquals("com.bailin.brnn", listener.getStringExtra("package"));
        assertEquals(30, listener.getIntExtra("validsec", 0));
    }

    @Test
    public void openAppDownloadsMissingAppWithProgressNotificationThenInstalls() throws Exception {
        // The gate holds the server after 25,000 of the 50,000 bytes, so the notification can be
        // inspected mid-download.
        server.gate = new CountDownLatch(1);
        recommend.openApp(new JSONObject().put("package", "com.bailin.ddz").put("appname", "斗地主")
                .put("androidUrl", server.url("/com.bailin.ddz.apk")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("斗地主后台下载中", ShadowToast.getTextOfLatestToast());

        runStartedService();
        assertEquals(1, notifications().size());
        assertEquals("com.bailin.ddz.apk", notifications().getAllNotifications().get(0).extras
                .getString("android.title"));
        // Releasing the gate lets the rest of the body through.
        server.gate.countDown();

        Intent installer = waitForInstaller();
        File apk = StoreData.getCacheDirectory(activity, "/apks/com.bailin.ddz.apk");
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // The progress notification is gone once the installer starts.
        assertEquals(0, notifications().size());
    }

    @Test
    public void openAppErrorBranches() throws Exception {
        // Each branch below expects a toast and no started service, checked in order: storage, an
        // unknown package, an unknown package with sdk "m91", network, and then a server 404.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        recommend.openApp(new JSONObject().put("package", "com.bailin.ddz"));
        assertEquals("存储卡异常，请检查你的存储卡", ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        recommend.openApp(new JSONObject().put("package", "com.unknown.game"));
        assertEquals("该程序尚未部署，敬请期待...", ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedService());

        recommend.openApp(new JSONObject().put("package", "com.unknown.game").put("sdk", "m91"));
        assertEquals("该程序上部署，敬请期待...", ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedService());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An inactive default network makes the connectivity check fail before any download
        // starts.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        JSONObject missing = new JSONObject().put("package", "com.bailin.ddz")
                .put("androidUrl", server.url("/missing.apk"));
        recommend.openApp(missing);
        assertEquals("网络异常，请检查你的网络", ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedService());

        // the download that fails ends its notification with a word of failure
        shadowOf(connectivity).setDefaultNetworkActive(true);
        // missing.apk is not in files, so TestHost answers 404 and the download takes its failure
        // path.
        recommend.openApp(missing);
        runStartedService();
        waitFor(() -> "下载失败".equals(notifications().getAllNotifications().get(0).extras
                .getString("android.text")));
        // No installer opens after a failed download.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void checksInstalledAndDownloadedAppsAndInstallsFromCache() throws Exception {
        install("com.bailin.brnn");
        install("com.bailin.dzpk");
        JSONObject prms = new JSONObject().put("appInstallArray", new JSONArray()
                .put(new JSONObject().put("package", "com.bailin.brnn"))
                .put(new JSONObject().put("package", "com.bailin.ddz"))
                .put(new JSONObject().put("package", "com.bailin.dzpk")));
        // One digit per array entry, in order: the first and third packages are installed and the
        // second is not.
        assertEquals("1,0,1", recommend.checkAppInstall(prms));
        assertTrue(recommend.checkOneAppInstall("com.bailin.brnn"));
        assertFalse(recommend.checkOneAppInstall("com.bailin.ddz"));

        assertFalse(recommend.checkOneAppDownLoad("com.bailin.ddz"));
        recommend.installApp("com.bailin.ddz");
        // Nothing is cached yet, so installApp starts no activity.
        assertNull(app.getNextStartedActivity());

        // Writing the apk to the cache path the downloads use makes it count as downloaded.
        File apk = StoreData.getCacheDirectory(activity, "/apks/com.bailin.ddz.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK);
        assertTrue(recommend.checkOneAppDownLoad("com.bailin.ddz"));
        recommend.installApp("com.bailin.ddz");
        assertEquals(Uri.fromFile(apk), app.getNextStartedActivity().getData());
    }

    /**
     * Builds an update description with open "1", the given remote version and the apk URL; tests
     * adjust fields on the returned object.
     */
    private JSONObject update(String version) throws Exception {
        return new JSONObject().put("open", "1").put("version", version)
                .put("url", server.url("/com.bailin.ddz.apk"));
    }

    @Test
    public void updateAndroidAppShowsDialogOnlyForNewerVersion() throws Exception {
        // Against the current version "1.0.0", remote versions 100 and 99 show nothing, and so do
        // open "0" and a missing version; 101 is the first to prompt below.
        recommend.updateAndroidApp(update("100"), "1.0.0");
        recommend.updateAndroidApp(update("99"), "1.0.0");
        recommend.updateAndroidApp(update("101").put("open", "0"), "1.0.0");
        JSONObject noVersion = update("101");
        noVersion.remove("version");
        recommend.updateAndroidApp(noVersion, "1.0.0");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // forced update without a forced version stays optional
        recommend.updateAndroidApp(update("101").put("forceUpdate", "1"), "1.0.0");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

        recommend.updateAndroidApp(update("101"), "1.0.0");
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(optional.isShowing());
        assertEquals("取消", optional.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("更新", optional.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // forceVersion 100 together with forceUpdate makes the prompt mandatory. There is no
        // cancel button, and confirming finishes the activity and starts the download service with
        // the apk URL as "url".
        recommend.updateAndroidApp(update("101").put("forceUpdate", "1").put("forceVersion", "100"), "1.0.0");
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(forced.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        Intent download = app.getNextStartedService();
        assertEquals(BailinDownLoadService.class.getName(), download.getComponent().getClassName());
        assertEquals(server.url("/com.bailin.ddz.apk"), download.getStringExtra("url"));
    }

    @Test
    public void downLoadAppDownloadsThroughTheService() throws Exception {
        recommend.downLoadApp(new JSONObject().put("url", server.url("/com.bailin.ddz.apk")));
        assertEquals(server.url("/com.bailin.ddz.apk"), runStartedService().getStringExtra("url"));
        // Waiting for the installer also lets the first download finish, and with it its
        // notification, before the restart below.
        waitForInstaller();

        // the system restarts the killed service with no intent: nothing to download
        Robolectric.buildService(BailinDownLoadService.class).create().get().onStartCommand(null, 0, 2);
        // The finished download cancelled its notification, so any notification here would come
        // from the null-intent start.
        assertEquals(0, notifications().size());
    }

    @Test
    public void showDownloadProgressDialogDownloadsInstallsAndTellsTheGame() throws Exception {
        recommend.showDownloadProgressDialog(activity, server.url("/com.bailin.ddz.apk"), "com.bailin.ddz");
        ProgressDialog dialog = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        waitForInstaller();
        assertArrayEquals(APK, Files.readAllBytes(
                StoreData.getCacheDirectory(activity, "/apks/com.bailin.ddz.apk").toPath()));
        assertFalse(dialog.isShowing());
        // Each message text is the name, a space, then the JSON params, as TestHost.gameMessages
        // reads them from the log.
        assertTrue(gameMessages().contains("downloadPackage {\"package\":\"com.bailin.ddz\"}"));
    }

    @Test
    public void installedPackageDeletesItsCachedApkAndBringsTheAppBack() throws Exception {
        // Both install broadcasts must behave the same, each starting with a fresh cached apk.
        for (String action : new String[]{Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED}) {
            File apk = StoreData.getCacheDirectory(activity, "/apks/com.bailin.ddz.apk");
            apk.getParentFile().mkdirs();
            Files.write(apk.toPath(), APK);

            // Addressed by class name, so only that receiver gets the package: data URI.
            activity.sendBroadcast(new Intent(action, Uri.parse("package:com.bailin.ddz"))
                    .setClassName(activity, "com.pelnelio.common.installapk.InstallApkBroadCastReceiver"));
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(apk.exists());
            assertTrue(gameMessages().contains("deleteDownloadPackage {\"package\":\"com.bailin.ddz\"}"));
            assertTrue(gameMessages().contains("installPackage {\"package\":\"com.bailin.ddz\"}"));
            assertEquals(AppActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
            // Clearing the log keeps the second round from passing on messages left by the first.
            ShadowLog.clear();
        }
    }
}
