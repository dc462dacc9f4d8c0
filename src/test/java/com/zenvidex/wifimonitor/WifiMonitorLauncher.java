/*
 * Acts out the app for a person at a terminal. A Device is connected with addresses from system
 * properties, the main screen and service are launched, and each comma-separated press is applied
 * in turn. After every step the current screen, latest dialog, toast and foreground notification
 * are printed. A menu item that starts another activity pushes the current controller onto a stack
 * that Back pops.
 */
package com.zenvidex.wifimonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The app's start, with Robolectric as the device; not a test, and surefire's default patterns
 * skip it. Run: mvn -q test -Dtest=WifiMonitorLauncher -Dpress=Start,IP,Logs,Back,Stop [-Dwait=2]
 * [-Dip=127.0.0.1 -Dgateway=127.0.0.1 -Ddns=127.0.0.1]. A press taps the control or menu item with
 * that text; Back leaves the current screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiMonitorLauncher
{
    @Test
    public void launch() throws Exception
    {
        Device device = new Device().connect(System.getProperty("ip", "127.0.0.1"),
                System.getProperty("gateway", "127.0.0.1"), System.getProperty("dns", "127.0.0.1"));
        device.launch();
        WifiMonitorService service = device.service;
        ActivityController<? extends Activity> screen = device.screen;
        Deque<ActivityController<? extends Activity>> back = new ArrayDeque<ActivityController<? extends Activity>>();
        // wait is given in seconds and may be fractional; the default 2 gives 2000 ms of running
        // after the launch and after each press.
        long wait = (long) (Double.parseDouble(System.getProperty("wait", "2")) * 1000);
        Device.run(wait);
        show(screen.get(), service);

        // An unset press property splits into one empty string, which is skipped.
        for (String press : System.getProperty("press", "").split(","))
        {
            press = press.trim();
            if (press.isEmpty())
                continue;
            System.out.println("> tap " + press);
            Activity activity = screen.get();
            View view = find(activity.getWindow().getDecorView(), press);
            // Back acts only while there is a screen to return to; on the first screen a "Back"
            // press falls through to the view and menu search.
            if (press.equalsIgnoreCase("Back") && !back.isEmpty())
            {
                activity.onBackPressed();
                // The screen being left is destroyed, and the one below it is resumed.
                screen.pause().stop().destroy();
                screen = back.pop().resume();
            }
            else if (view != null)
                view.performClick();
            else
            {
                // The menu is built afresh for each press, and every item whose title matches is
                // selected.
                RoboMenu menu = new RoboMenu(activity);
                activity.onCreateOptionsMenu(menu);
                for (int i = 0; i < menu.size(); i++)
                    if (press.equalsIgnoreCase(menu.getItem(i).getTitle().toString()))
                        activity.onOptionsItemSelected(menu.getItem(i));
                // The press counts as a menu hit only when it started an activity; that activity
                // is built from the intent's class name, with the intent passed in.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null)
                    System.out.println("  (nothing named " + press + " on this screen)");
                else
                {
                    // The current screen is paused and stopped but not destroyed, so Back can
                    // resume it.
                    screen.pause().stop();
                    back.push(screen);
                    screen = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                }
            }
            Device.run(wait);
            show(screen.get(), service);
        }
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text matches,
     * ignoring case, or null.
     */
    private static View find(View view, String text)
    {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void show(Activity screen, WifiMonitorService service)
    {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        // The latest dialog is still returned after it closes, so "(closed)" marks one that is no
        // longer showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null)
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                    + (dialog.isShowing() ? "" : " (closed)"));
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        Notification noti = shadowOf(service).getLastForegroundNotification();
        // The notification is printed only while the service is still in the foreground.
        if (noti != null && !shadowOf(service).isForegroundStopped())
            System.out.println("  notification: " + noti.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + noti.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void print(View view)
    {
        // Check boxes print as [x] or [ ], clickable texts in parentheses as controls, and other
        // non-empty texts indented, with each of their lines indented too.
        if (view instanceof CheckBox)
            System.out.println("  [" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText());
        else if (view instanceof TextView && view.isClickable())
            System.out.println("  (" + ((TextView) view).getText() + ")");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
