/*
 * Starts the app as the phone's launcher would and prints the screen it lands on. The package
 * manager supplies the launch intent, and the activity it names is built and set up. The activity
 * which that one starts next is read back from the Host, built the same way and idled. Its title,
 * action-bar subtitle and visible view tree are then written to standard output by the recursive
 * print helper.
 */
package com.privavex.bowdometer_app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the manifest's launcher activity on the Robolectric host, follows it to the
 * screen it opens and prints what that screen shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.boot();
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity launched = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // Robolectric does not follow startActivity by itself, so the Intent the launcher activity
        // sent is taken from the Host and built by hand.
        Intent next = Host.nextStartedActivity();
        Host.drainTasks();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        Host.idle();
        System.out.println("== " + launched.getClass().getSimpleName() + " opened " + screen.getClass().getSimpleName());
        System.out.println(screen.getTitle() + " - " + ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getSubtitle());
        print(screen.getWindow().getDecorView(), "");
    }

    /**
     * The return comes before the recursion, so a view that is not VISIBLE hides all of its
     * children too. A text view prints its text, prefixed by its id's entry name when it has an
     * id. Any other view prints only when its id is above 0x7f000000, the app's own resource
     * range, as [name] or [name, disabled].
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            System.out.println(indent + "[" + view.getResources().getResourceEntryName(view.getId())
                    + (view.isEnabled() ? "" : ", disabled") + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
