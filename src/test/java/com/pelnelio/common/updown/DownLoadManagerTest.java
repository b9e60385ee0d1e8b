/*
 * Robolectric tests for DownLoadManager, DownLoadService, the ApkManager install helper and image
 * saving, run against a local TestHost. DownLoadManager calls only queue intents for the service;
 * deliverCommand takes each queued intent and feeds it to the one service built in setUp, so each
 * start, pause, stop or check call needs a matching deliverCommand. Downloads then run off the
 * test thread, so tests poll with waitFor until game messages, file sizes or stored thread records
 * show the outcome. Static state in DownLoadManager and ApkManager outlives a test, so setUp
 * resets it.
 */
package com.pelnelio.common.updown;

import static com.pelnelio.common.TestHost.gameMessages;
import static com.pelnelio.common.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.pelnelio.base.tools.StorePath;
import com.pelnelio.common.TestHost;
import com.pelnelio.common.installapk.ApkManager;
import com.pelnelio.common.updown.download.DownLoadManager;
import com.pelnelio.common.updown.download.DownLoadService;
import com.pelnelio.common.updown.util.ThreadDAOImple;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownLoadManagerTest {
    /**
     * 64 KiB of content, 65536 bytes, so half of it is 32768.
     */
    private static final byte[] APK = new byte[64 * 1024];
    private static final String PKG = "com.bailin.ddz";

    private TestHost server;
    private AppActivity activity;
    private ShadowApplication app;
    private ServiceController<DownLoadService> service;

    @Before
    public void setUp() throws Exception {
        // Each byte is i*7 cut to 8 bits, e.g. index 37 gives 259 and so byte 3, so a misplaced
        // range shows up as a byte mismatch.
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) (i * 7);
        }
        server = new TestHost();
        // Both paths serve the same bytes, so two downloads can run side by side and be compared
        // to APK.
        server.files.put("/ddz.apk", APK);
        server.files.put("/zjh.apk", APK);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        app = shadowOf(activity.getApplication());
        // downloadList is static and would otherwise keep tasks from an earlier test.
        DownLoadManager.downloadList.clear();
        // With set_installdelete_close "0" an installed apk is deleted, as the package-added test
        // checks; "1" keeps it.
        ApkManager.setSettingInfo(new JSONObject().put("set_installdelete_close", "0"));
        // Clears the package name that ApkManager waits to see installed.
        ApkManager.setListenedPkName("");
        // One service instance handles every command in a test; it is only created here, and each
        // command reaches it through deliverCommand.
        service = Robolectric.buildService(DownLoadService.class).create();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Plays the system's part: hands the service the command that the app sent last. */
    private void deliverCommand() {
        // getNextStartedService consumes the intent, so each call handles the oldest command still
        // queued.
        Intent intent = app.getNextStartedService();
        assertEquals(DownLoadService.class.getName(), intent.getComponent().getClassName());
        service.withIntent(intent).startCommand(0, 1);
    }

    private File apk(String name) {
        // The file the service is expected to write for a package name, inside the app's download
        // path.
        return new File(StorePath.getDownloadPath(activity) + name + ".apk");
    }

    private int storedFinished(String url) {
        // Finished byte count of the first thread record that the service stored in download.db
        // for this url.
        return new ThreadDAOImple(activity, "download.db").queryThreads(url).get(0).getFinished();
    }

    @Test
    public void startDownLoadWritesApkThenInstallsAndListens() throws Exception {
        DownLoadManager.startDownLoad(activity, server.url("/ddz.apk"), PKG, false);
        deliverCommand();

        // downloadPackage is the completion signal; the file, installer intent and task list are
        // checked only after it arrives.
        waitFor(() -> gameMessages().contains("downloadPackage {\"package\":\"" + PKG + "\"}"));
        assertTrue(gameMessages().contains("checkOneAppDownload {\"package\":\"" + PKG + "\",\"download\":false}"));
        assertArrayEquals(APK, Files.readAllBytes(apk(PKG).toPath()));
        Intent installer = app.getNextStartedActivity();
        assertEquals(Uri.fromFile(apk(PKG)), installer.getData());
        assertEquals(PKG, ApkManager.getListenedPkName());
        assertFalse(DownLoadManager.isTaskExist(server.url("/ddz.apk")));
    }

    @Test
    public void pausedDownloadResumesFromItsThreadRecordAndStopAllPausesEvery() throws Exception {
        String ddz = server.url("/ddz.apk");
        String zjh = server.url("/zjh.apk");
        // With the gate closed the server holds both transfers, and the test waits until each file
        // has at least 32768 of its 65536 bytes.
        server.gate = new CountDownLatch(1);
        DownLoadManager.startDownLoad(activity, ddz, PKG, false);
        deliverCommand();
        DownLoadManager.startDownLoad(activity, zjh, "com.bailin.zhajinghua", false);
        deliverCommand();
        waitFor(() -> apk(PKG).length() >= APK.length / 2 && apk("com.bailin.zhajinghua").length() >= APK.length / 2);

        // ddz is paused alone, then stopAll pauses the rest, each by its own delivered command.
        DownLoadManager.pauseDownLoad(activity, ddz, PKG);
        deliverCommand();
        DownLoadManager.stopAll(activity);
        deliverCommand();
        // Opening the gate lets both threads go on, see the pause and save progress; both records
        // must show a positive count while neither file is complete.
        server.gate.countDown();
        waitFor(() -> storedFinished(ddz) > 0 && storedFinished(zjh) > 0);
        assertTrue(apk(PKG).length() < APK.length);
        assertTrue(apk("com.bailin.zhajinghua").length() < APK.length);

        // The resumed request must ask from the stored count to APK.length, e.g. bytes=40000-65536
        // if 40000 was stored, and the whole file must then match.
        int stored = storedFinished(ddz);
        // A null gate lets the server answer at once.
        server.gate = null;
        DownLoadManager.startDownLoad(activity, ddz, PKG, false);
        deliverCommand();
        waitFor(() -> gameMessages().contains("downloadPackage {\"package\":\"" + PKG + "\"}"));
        assertArrayEquals(APK, Files.readAllBytes(apk(PKG).toPath()));
        assertTrue(server.requests.contains("/ddz.apk bytes=" + stored + "-" + APK.length));
    }

    @Test
    public void downloadWithoutPartialContentFailsAndCanStartAgain() throws Exception {
        String url = server.url("/ddz.apk");
        String notDownloaded = "checkOneAppDownload {\"package\":\"" + PKG + "\",\"download\":false}";
        // ignoreRange makes the server send the whole body for a range request, and the download
        // is expected to give up with two download-false reports and no task left.
        server.ignoreRange = true;
        DownLoadManager.startDownLoad(activity, url, PKG, false);
        deliverCommand();
        waitFor(() -> gameMessages().stream().filter(notDownloaded::equals).count() == 2);
        assertFalse(DownLoadManager.isTaskExist(url));

        server.ignoreRange = false;
        DownLoadManager.startDownLoad(activity, url, PKG, false);
        deliverCommand();
        waitFor(() -> gameMessages().contains("downloadPackage {\"package\":\"" + PKG + "\"}"));
        // Exactly one downloadPackage in all shows that the failed attempt never reported
        // completion.
        assertEquals(1, gameMessages().stream().filter(m -> m.startsWith("downloadPackage ")).count());
        assertArrayEquals(APK, Files.readAllBytes(apk(PKG).toPath()));
    }

    @Test
    public void checkOneAppDownLoadReportsFinishedFileOrStopsTheTask() throws Exception {
        String url = server.url("/ddz.apk");
        // With no file on disk the check reports false, queues ACTION_STOP for the service and
        // leaves no task and no file.
        DownLoadManager.checkOneAppDownLoad(activity, url, PKG, true);
        deliverCommand();
        waitFor(() -> gameMessages().contains("checkOneAppDownload {\"package\":\"" + PKG + "\",\"download\":false}"));
        Intent stop = app.getNextStartedService();
        assertEquals("ACTION_STOP", stop.getAction());
        assertFalse(DownLoadManager.isTaskExist(url));
        assertFalse(apk(PKG).exists());

        // Once the full apk is on disk the same check reports true.
        Files.write(apk(PKG).toPath(), APK);
        DownLoadManager.checkOneAppDownLoad(activity, url, PKG, true);
        deliverCommand();
        waitFor(() -> gameMessages().contains("checkOneAppDownload {\"package\":\"" + PKG + "\",\"download\":true}"));
        // Each logged request is "path range", so a trailing null means neither check sent a Range
        // header.
        for (String request : server.requests) {
            assertTrue(request, request.endsWith(" null"));
        }
    }

    @Test
    public void checkOneAppInstallTellsTheGame() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.bailin.brnn";
        shadowOf(activity.getPackageManager()).installPackage(info);
        // One package is installed and one is not, so the two messages cover both outcomes.
        DownLoadManager.checkOneAppInstall(activity, "百人牛牛", "com.bailin.brnn");
        DownLoadManager.checkOneAppInstall(activity, "斗地主", PKG);
        assertTrue(gameMessages().contains("checkOneAppInstall {\"package\":\"com.bailin.brnn\",\"install\":true}"));
        assertTrue(gameMessages().contains("checkOneAppInstall {\"package\":\"" + PKG + "\",\"install\":false}"));
    }

    private void packageAdded(String pkg) {
        // An explicit ACTION_PACKAGE_ADDED broadcast with a package: uri, aimed at
        // ApkBroadCastReceiver, as the system sends when an app is installed.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg))
                .setClassName(activity, "com.pelnelio.common.installapk.ApkBroadCastReceiver"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenedPackageAddedDeletesApkAndBringsTheAppBack() throws Exception {
        new File(StorePath.getDownloadPath(activity)).mkdirs();
        Files.write(apk(PKG).toPath(), APK);
        ApkManager.setListenedPkName(PKG);

        // A package other than the listened one leaves the apk in place and starts nothing.
        packageAdded("com.other.game");
        assertTrue(apk(PKG).exists());
        assertNull(app.getNextStartedActivity());

        // The listened package deletes the apk, tells the game of both the delete and the install,
        // and brings AppActivity back.
        packageAdded(PKG);
        assertFalse(apk(PKG).exists());
        assertTrue(gameMessages().contains("deleteDownloadPackage {\"package\":\"" + PKG + "\"}"));
        assertTrue(gameMessages().contains("installPackage {\"package\":\"" + PKG + "\"}"));
        assertEquals(AppActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // with set_installdelete_close "1" the apk stays
        Files.write(apk(PKG).toPath(), APK);
        ApkManager.setSettingInfo(new JSONObject().put("set_installdelete_close", "1"));
        packageAdded(PKG);
        assertTrue(apk(PKG).exists());
    }

    @Test
    public void apkManagerListsPackagesOpensAppsAndInstalls() throws Exception {
        // versionCode and versionName are read back from the getPackages JSON; FLAG_SYSTEM on the
        // second app is what keeps it out of that list.
        PackageInfo user = new PackageInfo();
        user.packageName = "com.bailin.brnn";
        user.versionCode = 3;
        user.versionName = "1.2";
        user.applicationInfo = new ApplicationInfo();
        PackageInfo system = new PackageInfo();
        system.packageName = "com.android.system";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(activity.getPackageManager()).installPackage(user);
        shadowOf(activity.getPackageManager()).installPackage(system);

        ApkManager.getPackages(activity);
        JSONObject packages = new JSONObject(last("getPackages"));
        assertEquals("1.2", packages.getJSONObject("com.bailin.brnn").getString("versionName"));
        assertEquals(3, packages.getJSONObject("com.bailin.brnn").getInt("versionCode"));
        assertFalse(packages.has("com.android.system"));

        // addLauncher gives the package a launchable activity, whose class the test expects to be
        // the package name plus .Main.
        TestHost.addLauncher(activity, "com.bailin.brnn");
        ApkManager.openApp(activity, new JSONObject().put("package", "com.bailin.brnn").put("tiptxt", "欢迎"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.bailin.brnn.Main", app.getNextStartedActivity().getComponent().getClassName());
        // The tiptxt value is shown as a toast once the main looper is idled.
        assertEquals("欢迎", ShadowToast.getTextOfLatestToast());
        // PKG has no launcher, so opening it starts nothing.
        ApkManager.openApp(activity, new JSONObject().put("package", PKG));
        assertNull(app.getNextStartedActivity());

        // installApk starts an activity on the file uri and records the package as the one to
        // listen for.
        ApkManager.installApk(activity, apk(PKG).getPath(), PKG);
        assertEquals(Uri.fromFile(apk(PKG)), app.getNextStartedActivity().getData());
        assertEquals(PKG, ApkManager.getListenedPkName());
    }

    /**
     * Returns the body of the last message with this name, or null if there is none; the name must
     * be followed by a space, so getPackages does not match a longer name that starts with it.
     */
    private static String last(String name) {
        String found = null;
        for (String message : gameMessages()) {
            if (message.startsWith(name + " ")) {
                found = message.substring(name.length() + 1);
            }
        }
        return found;
    }

    @Test
    public void downloadImageAndSaveWritesToPicturesAndScansIt() throws Exception {
        // A few raw bytes, compared byte for byte after the save.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G'};
        server.files.put("/img/share.png", image);
        DownLoadManager.downloadImageAndSave(activity, server.url("/img/share.png"));
        // The file name is taken from the last url segment and saved in the public Pictures
        // directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "share.png");
        // Waiting for the media scan record makes sure the write has finished before the file is
        // read.
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));
    }
}
