/*
 * Manages the foreground-service notification and toast display for the monitor service.
 * startForeground posts an app-named notification under SERVICE_ID and promotes the service;
 * setStatusText reposts under the same id to change its text, and stopForeground removes it.
 * Toasts go through a handler bound to the constructing thread, so they can be requested from any
 * thread.
 */
package com.zenvidex.wifimonitor;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

public class WFNotificationManager
{
    /**
     * One id is shared by startForeground and setStatusText, so a status update replaces the
     * foreground notification instead of adding a second one.
     */
    public static final int SERVICE_ID = -0x00FFFFFF;
    private Service _serv;
    private NotificationManager _nm;
    private Handler _handler;
    private Toast _lastToast = null;
    
    public WFNotificationManager(Service serv)
    {
        // The handler attaches to the looper of the constructing thread, which must have one; the
        // service builds this object on its handler thread.
        _handler = new Handler();
        _serv = serv;
        
        _nm = (NotificationManager)_serv.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    @SuppressWarnings("deprecation")
    public void startForeground()
    {
        //Ensure this method is run on UI.
        
        String title = _serv.getResources().getText(R.string.app_name).toString();
        String content = title;
        Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());

        notification.setLatestEventInfo(_serv, title,
                content, PendingIntent.getActivity(_serv, 1, new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
        
        // The priority field exists only from Jelly Bean on, hence the version check before
        // touching it.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            hideStatusIcon(notification);
        
        _serv.startForeground(SERVICE_ID, notification);
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void hideStatusIcon(Notification notification)
    {
        notification.priority = Notification.PRIORITY_MIN;
    }
    
    public void stopForeground()
    {
        //Ensure this method is run on UI.
        _serv.stopForeground(true);
    }
    
    public void setStatusText(String txt)
    {
        String title = _serv.getResources().getText(R.string.app_name).toString();
        String content = txt;
        Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());

        notification.setLatestEventInfo(_serv, title,
                content, PendingIntent.getActivity(_serv, 1, new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
        
        _nm.notify(SERVICE_ID, notification);
    }

    public void showToast(final String text, final int duration)
    {
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                showToast2(text, duration);
            }
        });
    }
    
    private Toast showToast2(String text, int duration)
    {
        // Cancels the previous toast so that rapid calls show only the newest text rather than
        // queueing.
        if(_lastToast != null)
            _lastToast.cancel();
        Context ctx = _serv.getApplicationContext();
        Toast toast = Toast.makeText(ctx, text, duration);
        toast.show();
        _lastToast = toast;
        return toast;
    }
}
