/*
 * main passes its arguments through a system property to the single JUnit test, then exits with 0
 * or 1. The test polls in a loop: each pass drains the main looper, prints new dialogs and
 * progress changes, drains started intents, then handles at most one pending question (a settings
 * page, a permission request or an alert dialog) by taking the next answer off the queue and
 * starting a new pass. The run stops when answers run out, LoadActivity finishes, or a minute
 * passes.
 */
package com.dordetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * The start (not a test): does the Android host's part for the app under Robolectric. It launches
 * LoadActivity, runs the main looper, prints each dialog as it shows, the download's progress and
 * each activity or intent that opens, and answers the screen from its arguments in order: a
 * button's label for a dialog, grant or deny for a permission request or for the unknown-sources
 * settings page, which then goes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Only the positive and negative buttons are printed and matched, so a neutral button is never
     * clicked.
     */
    private static final int[] BUTTONS = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};

    public static void main(String[] args) {
        // JUnit creates the test object itself, so the answers travel through a system property,
        // one per line.
        System.setProperty("dordetor.answers", String.join("\n", args));
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status lets a calling script tell whether any failure was reported.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Deque<String> answers = new ArrayDeque<>(Arrays.asList(System.getProperty("dordetor.answers", "").split("\n")));
        // With no arguments the joined text is empty and split gives one empty string; removing it
        // leaves an empty queue, so the first question ends the run.
        answers.remove("");
        Application app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume, as a launch would.
        ActivityController<LoadActivity> controller = Robolectric.buildActivity(LoadActivity.class).setup();
        LoadActivity load = controller.get();
        System.out.println("opened LoadActivity");
        // Dialogs stay in the shown list across passes, so this set makes each one print once.
        Set<Dialog> seen = new HashSet<>();
        // The last answered dialog and permission request are remembered because they stay the
        // latest across passes and must be answered only once.
        Dialog answered = null;
        ShadowActivity.PermissionsRequest asked = null;
        // Starts below any real value so the first progress, even 0, is printed.
        int progress = -1;
        run:
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // idle runs everything posted to the main looper, including runOnUiThread callbacks
            // from worker threads; without it no listener would ever be called.
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (seen.add(dialog)) {
                    StringBuilder line = new StringBuilder("dialog: " + shadowOf(dialog).getTitle());
                    // ProgressDialog is also an AlertDialog, so it is excluded here and reported
                    // only through its progress below.
                    if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                        // Newlines in the message are flattened so each dialog prints on one line.
                        line.append(" / ").append(shadowOf((AlertDialog) dialog).getMessage().toString().replace("\n", " "));
                        for (int which : BUTTONS) {
                            CharSequence label = ((AlertDialog) dialog).getButton(which).getText();
                            // An unset button has empty text and is left out.
                            if (label.length() > 0) line.append(" [").append(label).append("]");
                        }
                    }
                    System.out.println(line);
                }
                if (dialog instanceof ProgressDialog && ((ProgressDialog) dialog).getProgress() != progress) {
                    progress = ((ProgressDialog) dialog).getProgress();
                    System.out.println("progress: " + progress + "%");
                }
            }
            // Robolectric only records started activities, so each pass drains the record and acts
            // on every intent itself.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    // MainActivity is built from the recorded intent so its first view can be
                    // printed.
                    MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
                    ViewGroup content = main.findViewById(android.R.id.content);
                    System.out.println("opened MainActivity, showing " + ((TextView) content.getChildAt(0)).getText());
                } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
                    String answer = answers.poll();
                    System.out.println("settings page: " + intent.getAction() + " " + intent.getData() + " -> " + answer);
                    // Running out of answers ends the whole run, not just this pass.
                    if (answer == null) break run;
                    // Any answer other than grant leaves install leave off; the app reads it when
                    // the result comes back.
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls("grant".equals(answer));
                    // RESULT_CANCELED is what the activity receives when the user presses back on
                    // the settings page.
                    shadowOf(load).receiveResult(intent, Activity.RESULT_CANCELED, null);
                    // Starting a new pass lets the looper deliver the result before anything else
                    // is answered.
                    continue run;
                } else if (!"org.robolectric.permissioncontroller".equals(intent.getPackage())) {
                    System.out.println("started: " + intent);
                }
            }
            ShadowActivity.PermissionsRequest request = shadowOf(load).getLastRequestedPermission();
            // The same request object stays the last one until a new request is made, so comparing
            // by identity keeps it from being answered twice.
            if (request != null && request != asked) {
                asked = request;
                String answer = answers.poll();
                System.out.println("permission requested: " + String.join(", ", request.requestedPermissions) + " -> " + answer);
                if (answer == null) break;
                boolean grant = "grant".equals(answer);
                // The grant is recorded before the result is sent, so a permission check inside
                // the result callback agrees with it.
                if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
                answer(load, request, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                continue;
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            // isShowing skips a latest dialog that has already been dismissed.
            if (latest != answered && latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()) {
                answered = latest;
                String answer = answers.poll();
                System.out.println("answer: " + answer);
                if (answer == null) break;
                for (int which : BUTTONS) {
                    Button button = ((AlertDialog) latest).getButton(which);
                    // The answer is matched against the button labels; an answer that matches
                    // neither clicks nothing but is still used up.
                    if (button.getText().toString().equals(answer)) button.performClick();
                }
                continue;
            }
            // This is checked last so the dialogs and intents of the final pass are reported
            // first.
            if (load.isFinishing()) {
                System.out.println("LoadActivity finished");
                break;
            }
        }
        controller.destroy();
    }

    /** Hands the permission controller's answer back to the activity, as Android does. */
    static void answer(Activity activity, ShadowActivity.PermissionsRequest request, int result) {
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same result.
        Arrays.fill(results, result);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The who prefix is the one Activity uses to route a result to onRequestPermissionsResult,
        // and the request code must equal the one the activity asked with.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }
}
