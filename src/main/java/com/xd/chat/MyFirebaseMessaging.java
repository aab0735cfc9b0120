/*
 * Receives push messages and, unless the stored "receive_notification" preference is false, turns
 * the data payload's title and body into a system notification that opens MainActivity; it also
 * saves each new messaging token to preferences. onCreate publishes the running instance through
 * getInstance and prepares the shared editor that onNewToken writes with. A message goes from
 * onMessageReceived through JSON extraction into sendNotification. sendNotification builds a
 * channel-based notification on Android 8.0 and later and a priority-based one on older versions.
 */
package com.xd.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MyFirebaseMessaging extends FirebaseMessagingService
{

    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    /**
     * Set in onCreate, so getInstance returns null until the service has been created.
     */
    private static MyFirebaseMessaging ourInstance;
    private NotificationManager notifManager;

    public static MyFirebaseMessaging getInstance() {
        return ourInstance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        ourInstance = this;
        pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = pref.edit();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);


        pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        // A missing key counts as enabled, so only an explicit false suppresses the notification.
        Boolean notificationsOn = pref.getBoolean("receive_notification", true);
        if (!notificationsOn)
            return;

        Log.e("+++++++++++++>","ssssss: "+remoteMessage.getData());

        // The data map is wrapped as JSON so getString can read it; if "title" or "body" is absent
        // getString throws, the catch logs it, and no notification is shown.
        JSONObject json = new JSONObject(remoteMessage.getData());
        try
        {

            Log.e("===========>","Coming MSG");
            sendNotification(json.getString("title"), json.getString("body"),this);
        }
        catch (Exception e)
        {
            Log.e("=====>",e.toString());
            e.printStackTrace();
        }


    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        // Uses the editor created in onCreate; apply writes to disk asynchronously, but the value
        // is visible through pref in this process straight away.
        editor.putString("token_fcm",token).apply();

    }


    private void sendNotification(String title, String messageBody, Context context)
    {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification reuses one PendingIntent
        // that is refreshed rather than duplicated; FLAG_IMMUTABLE is added from API 23 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE:PendingIntent.FLAG_UPDATE_CURRENT);


        if(notifManager == null)
        {
            notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel mChannel = null;

            String mChannelId = "mychannel";

            // The channel is created only when absent, so the importance and vibration pattern set
            // here apply from its first creation, and its visible name is the title of the message
            // that created it.
            if(notifManager.getNotificationChannel(mChannelId) == null)
            {
                mChannel = new NotificationChannel(mChannelId, title, NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                notifManager.createNotificationChannel(mChannel);

            }

            builder = new NotificationCompat.Builder(context, mChannelId)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.icon)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);


        }
        else
        {

            // Before Android 8.0 the channel id has no effect, so the priority, defaults and
            // vibration set on this builder decide how the notification alerts.
            builder = new NotificationCompat.Builder(context, "mychannel");
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            builder.setContentTitle(title)
                    .setContentText(messageBody)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);



        }

        Notification notification = builder.build();


        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // With the fixed id 0, each new message replaces the notification already shown instead of
        // adding another one.
        notificationManagerCompat.notify(0, notification);


    }

}
