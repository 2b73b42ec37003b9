/*
 * Posts one high-priority system warning notification, with its title and text taken from string
 * resources, through the system notification manager. Each show call first registers the channel
 * that the builder targets on Android O and later, then builds the notification and posts it with
 * a fixed id. On older releases the builder uses no channel. Every step is skipped when the
 * notification manager could not be obtained.
 */
package com.norletor.kappsystemupdater.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.norletor.kappsystemupdater.R;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class NotificationSender {
    public NotificationSender(@NonNull Context context){
        mContext = context;
        // getSystemService may return null here, which is why each method checks this field before
        // using it.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showSignOutAndReinsertUsbNotification(){
        if(mNotificationManager != null) {
            createNotificationChannel();

	        Notification notification = createNotificationBuilder()
			        .setSmallIcon(android.R.drawable.stat_sys_warning)
			        .setContentTitle(mContext.getString(R.string.sign_out_and_reinsert_usb_title))
			        .setContentText(mContext.getString(R.string.sign_out_and_reinsert_usb_text))
			        .setCategory(Notification.CATEGORY_SYSTEM)
			        .setPriority(Notification.PRIORITY_HIGH)
			        .setAutoCancel(true)
			        .build();
            // Because the id is always 0, a repeated call replaces the earlier notification rather
            // than adding another.
            mNotificationManager.notify(0, notification);
        }
    }

	@NonNull
	private Notification.Builder createNotificationBuilder() {
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			return new Notification.Builder(mContext, NOTIFICATION_CHANNEL_UPDATE_ID);
		} else {
			//noinspection deprecation
			return new Notification.Builder(mContext);
		}
	}

    private void createNotificationChannel(){
        if (mNotificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The channel name shown to the user is the same string as its id.
                CharSequence notificationChannelName = NOTIFICATION_CHANNEL_UPDATE_ID;

                NotificationChannel notificationChannel = new NotificationChannel(
	                NOTIFICATION_CHANNEL_UPDATE_ID,
	                notificationChannelName,
	                NotificationManager.IMPORTANCE_HIGH
                );

                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @NonNull private final Context mContext;
    @Nullable private final NotificationManager mNotificationManager;

	@NonNull private static final String NOTIFICATION_CHANNEL_UPDATE_ID = "Update";
}
