/*
 * Exercises LoadActivity's start-up decisions under Robolectric. An UpdateServer answers the
 * update check and serves a generated package file, and each test launches the activity, waits for
 * a dialog by its message, clicks a button and checks the outcome: MainActivity started, an
 * installer or settings intent sent, or the activity finishing. Every wait idles the main looper,
 * because the check and the download run on background threads that post their results there. A
 * test must stop its server before serving again, since every server takes the same port, and
 * @After destroys each launched activity.
 */
package com.dordetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.dordetor.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** LoadActivity as the app starts it, against the update server stand-in on the manifest's port. */
@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {
    /**
     * The message of the retry prompt shown whenever the update check does not succeed.
     */
    private static final String FAILED = "获取更新失败重试？";

    private final List<ActivityController<LoadActivity>> controllers = new ArrayList<>();
    private UpdateServer server;
    /**
     * The most recent launch, which the helpers that launch internally leave here for the test to
     * use.
     */
    private LoadActivity current;
    private Path apk;
    private byte[] apkBytes;

    @Before
    public void makePackage() throws Exception {
        apkBytes = new byte[50000];
        // A fixed seed gives the same 50000 bytes on every run, and the download is compared byte
        // for byte against them.
        new Random(1).nextBytes(apkBytes);
        apk = Files.createTempFile("release", ".apk");
        Files.write(apk, apkBytes);
        // Install leave starts off, so a test that needs it must grant it itself or pass through
        // the settings page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void stop() throws Exception {
        // The server is stopped first so the port is free for the next test even if destroying
        // fails.
        stopServer();
        controllers.forEach(ActivityController::destroy);
        Files.deleteIfExists(apk);
    }

    @Test
    public void noNewerVersionOpensMainActivity() throws Exception {
        // The test expects a served 1.0.0 not to count as newer, so no offer appears.
        serve("dordetor", "1.0.0", 0);
        LoadActivity activity = launch();

        waitUntil(() -> openedMain(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedCheckAsksAgainUntilCancelled() throws Exception {
        // No server has been started, so the check fails and the retry prompt appears.
        LoadActivity activity = launch();
        AlertDialog dialog = waitForDialog(FAILED);
        assertEquals("提示", shadowOf(dialog).getTitle().toString());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog = waitForDialog(FAILED);

        // A server that answers for another appkey with a newer version still leads to the retry
        // prompt, so the check treats that reply as a failure.
        serve("other-app", "9.0.0", 0);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog = waitForDialog(FAILED);
        // openedMain drains the recorded intents, so this also confirms nothing was started before
        // the final click.
        assertFalse(openedMain(activity));

        // Declining the retry carries on into MainActivity.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> openedMain(activity));
    }

    @Test
    public void cancelledOfferClosesOnlyWhenForced() throws Exception {
        // force 1 makes the update mandatory, so declining the offer closes the app instead of
        // opening MainActivity.
        serve("dordetor", "1.0.1", 1);
        LoadActivity forced = launch();
        AlertDialog offer = waitForDialog("修复问题");
        assertEquals("新版本", shadowOf(offer).getTitle().toString());
        click(offer, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(forced.isFinishing());
        assertFalse(openedMain(forced));

        // The second server needs the port the first one holds.
        stopServer();
        serve("dordetor", "1.0.1", 0);
        LoadActivity optional = launch();
        click(waitForDialog("修复问题"), DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> openedMain(optional));
    }

    @Test
    public void refusedStoragePermissionAsksAgainOrCloses() throws Exception {
        serve("dordetor", "1.0.1", 0);
        LoadActivity activity = launch();
        // Storage permission was not granted in setup, so accepting the offer asks for it with
        // request code 1.
        click(waitForDialog("修复问题"), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        String refused = "权限申请失败，无法加载资源文件。\n是否重新授权？";
        answer(activity, request, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = waitForDialog(refused);
        assertEquals("错误", shadowOf(dialog).getTitle().toString());
        // Agreeing to try again makes a new request with the same code.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertTrue(again != request && again.requestCode == 1);

        answer(activity, again, PackageManager.PERMISSION_DENIED);
        // A second refusal followed by declining closes the app without opening MainActivity.
        click(waitForDialog(refused), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(openedMain(activity));
    }

    @Test
    public void downloadedUpdateGoesToTheInstaller() throws Exception {
        // Install leave is granted up front, so the download goes straight to the installer
        // without the settings page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        click(offerWithStorage(0), DialogInterface.BUTTON_POSITIVE);

        Intent installer = waitForStart(current);
        // The download is expected under the app's external files directory under this name.
        File file = new File(current.getExternalFilesDir(null), "xinlong.apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(file), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertArrayEquals(apkBytes, Files.readAllBytes(file.toPath()));
        // Index 1 is the progress dialog because the offer was the first dialog shown.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals("下载中", shadowOf(progress).getTitle().toString());
        // The finished download must show 100 in the progress dialog.
        assertEquals(100, progress.getProgress());
        assertTrue(current.isFinishing());
    }

    @Test
    public void installLeaveIsAskedOnTheSettingsPage() throws Exception {
        String refused = "安装未知应用权限申请失败，无法安装。\n是否前往应用权限页手动开启？";
        click(offerWithStorage(0), DialogInterface.BUTTON_POSITIVE);
        LoadActivity activity = current;
        // Leave was off from setup, so after the download the app opens the settings page; coming
        // back without leave brings the refusal prompt.
        returnFromSettings(activity, false);
        click(waitForDialog(refused), DialogInterface.BUTTON_POSITIVE);
        // Returning with leave now granted goes on to the installer.
        returnFromSettings(activity, true);
        assertEquals(Intent.ACTION_VIEW, waitForStart(activity).getAction());
        assertTrue(activity.isFinishing());

        stopServer();
        // The previous round set leave on, so it is turned off again for the declining path.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        click(offerWithStorage(0), DialogInterface.BUTTON_POSITIVE);
        LoadActivity declined = current;
        returnFromSettings(declined, false);
        // Declining a voluntary update after a refused leave still carries on into MainActivity.
        click(waitForDialog(refused), DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> openedMain(declined));
    }

    @Test
    public void failedDownloadEndsAccordingToForce() throws Exception {
        AlertDialog offer = offerWithStorage(0);
        // The package file is rewritten after the server was set up, and the test expects the
        // download to end in the error dialog.
        Files.write(apk, "changed".getBytes());
        click(offer, DialogInterface.BUTTON_POSITIVE);
        // With force 0, acknowledging the error carries on into MainActivity.
        click(waitForDialog("下载发生错误"), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> openedMain(current));

        stopServer();
        offer = offerWithStorage(1);
        // With the file deleted the download fails again, and with force 1 acknowledging the error
        // closes the app.
        Files.delete(apk);
        click(offer, DialogInterface.BUTTON_POSITIVE);
        click(waitForDialog("下载发生错误"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(current.isFinishing());
        assertFalse(openedMain(current));
    }

    /** Launches with the storage permission granted and a newer version served: the offer shows. */
    private AlertDialog offerWithStorage(int force) throws Exception {
        // Granting storage beforehand means accepting the offer goes straight to downloading with
        // no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serve("dordetor", "1.0.1", force);
        launch();
        return waitForDialog("修复问题");
    }

    private void serve(String appkey, String ver, int force) throws Exception {
        // The title and message passed here are the offer dialog's title and message that the
        // tests wait for.
        server = new UpdateServer(8086, appkey, ver, "新版本", "修复问题", force, apk);
    }

    private void stopServer() {
        // Safe to call when no server is running, since the field is cleared after each stop.
        if (server != null) server.stop();
        server = null;
    }

    private LoadActivity launch() {
        // setup takes the activity through create, start and resume, which is when the update
        // check begins.
        ActivityController<LoadActivity> controller = Robolectric.buildActivity(LoadActivity.class).setup();
        controllers.add(controller);
        return current = controller.get();
    }

    private static void answer(LoadActivity activity, ShadowActivity.PermissionsRequest request, int result) {
        AppHost.answer(activity, request, result);
        // Idling lets the dialog shown by the result callback appear before the caller looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posts, so its dialog or intent is ready for the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the unknown-sources settings page, where the user gives leave to install or not, and goes back. */
    private static void returnFromSettings(LoadActivity activity, boolean leave) throws InterruptedException {
        // The next started intent must be the unknown-sources page for this package.
        Intent settings = waitForStart(activity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.dordetor"), settings.getData());
        // Leave is set before the result is delivered because the activity reads it when it gets
        // back control.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(leave);
        // RESULT_CANCELED matches the user pressing back on the settings page.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog waitForDialog(String message) throws InterruptedException {
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing message into the text null, which never equals a real
            // message, so a dialog with no message keeps the wait going.
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Intent waitForStart(LoadActivity activity) throws InterruptedException {
        // The one-element array lets the lambda hand the intent back out.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static boolean openedMain(LoadActivity activity) {
        // Every recorded intent is consumed here, so a later call sees only intents started after
        // this one.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && MainActivity.class.getName().equals(intent.getComponent().getClassName())) return true;
        }
        return false;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass runs the main-looper work posted by background threads before testing the
            // condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The wait fails after about ten seconds with the message timed out.
            assertFalse("timed out", System.currentTimeMillis() > end);
            Thread.sleep(10);
        }
    }
}
