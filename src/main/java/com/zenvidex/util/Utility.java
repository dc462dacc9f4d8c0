package com.zenvidex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small helpers shared by the screens and the states.
 */
public class Utility
{
    /**
     * The current time as text, e.g. "2024-01-01 09:30:05".
     */
    public static String getTimeText()
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the default locale and time zone, so the text is local time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Shows a dialog with a title, a message and two buttons; both buttons call the listener,
     * which may be null.
     */
    public static void showMessageDialog(Context context, String title, String message,
            String okText, String cancelText, DialogInterface.OnClickListener listener)
    {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(okText, listener)
            .setNegativeButton(cancelText, listener)
            .show();
    }
}
