/*
 * A single Robolectric run that walks through the app as a user would and prints each screen's
 * visible texts. It resolves this package's home-category activity, opens it, answers any
 * permission request as granted, and follows the activity it starts to the project screen. There
 * it types a project and a participant, taps the new-test button and opens the screen that
 * follows. Each open builds from the intent the previous screen started, so a step that starts
 * nothing leaves a null intent and fails the run.
 */
package com.example.a7invensun.aseeglasses;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a user does (README: "Start the app"): the launcher activity of the manifest,
 * permissions granted when asked, then the project screen and a new test. Prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // The host's part: a phone with its storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two launcher entries: the entry screen is the one that is also the home screen.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The resolved name is set on the intent so that buildActivity gets a concrete class.
        ActivityInfo entry = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0).activityInfo;
        Activity activity = open(main.setClassName(entry.packageName, entry.name));

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null) {
            System.out.println("  asks for: " + String.join(", ", request.requestedPermissions) + " -> granted");
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and zero equals PackageManager.PERMISSION_GRANTED, so
            // every requested permission is reported as granted.
            int[] granted = new int[request.requestedPermissions.length];
            // Called directly with the request's own code, so the activity runs its
            // permission-result path just as it would after a real dialog.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Advances two seconds of main-looper time, so anything the entry screen posted with a
        // delay up to that long runs before its next started activity is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Reads the entry activity's shadow, so the project screen must have been started by the
        // entry activity itself.
        Activity project = open(shadow.getNextStartedActivity());

        ((EditText) project.findViewById(R.id.et_project_name)).setText("demo");
        ((EditText) project.findViewById(R.id.et_participant)).setText("alice");
        System.out.println("  types project \"demo\", participant \"alice\", taps \"" + text(project, R.id.btn_new_test) + "\"");
        project.findViewById(R.id.btn_new_test).performClick();
        open(shadowOf(project).getNextStartedActivity());
    }

    private static Activity open(Intent intent) throws Exception {
        // Loads the class named by the intent's component and checks that it is an Activity; an
        // intent without a component fails here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work the activity posted during setup before its views are printed.
        ShadowLooper.idleMainLooper();
        print(activity);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty text falls back to the hint, so empty fields still print what they ask for.
            // A view with neither text nor hint prints nothing.
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are visited depth-first in child order with the same indent, so the
                // output is a flat list.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
