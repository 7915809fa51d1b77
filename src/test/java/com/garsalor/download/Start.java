/*
 * Runs the app outside a device by having JUnit run the nested Host test under Robolectric, and
 * exits with 0 when it passes and 1 otherwise. Host starts from the package's launch intent and
 * follows each activity that the current one starts. For every screen it prints the title and the
 * name and description of each list row.
 */
package com.garsalor.download;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: opens the package's launcher activity as
 * Android would, follows each activity it starts, and prints what each screen shows.
 * Run with: mvn -q test-compile exec:java
 */
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        @Test
        @SuppressWarnings("unchecked")
        public void run() throws ClassNotFoundException {
            // The same intent a launcher would send, resolved from the app's manifest.
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            while (intent != null) {
                // The activity class is loaded by name from the intent's component; setup() takes
                // it through create, start and resume.
                Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(
                        intent.getComponent().getClassName()), intent).setup().get();
                // Runs work posted to the main thread, such as filling the list, before the screen
                // is printed.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
                RecyclerView list = activity.findViewById(R.id.recyclerView);
                // Only rows the RecyclerView has laid out as children are printed; screens without
                // the list print just their title.
                for (int i = 0; list != null && i < list.getChildCount(); i++)
                    System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.tName)).getText()
                            + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.tDescription)).getText());
                // Returns null when the activity started nothing, which ends the loop.
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }
}
