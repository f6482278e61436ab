/*
 * Holds one process-wide wrapper around the system NotificationManager and uses it to post and
 * cancel ongoing notifications by id. getInstance creates the wrapper on its first call. notiShow
 * posts and notiClose cancels, and the two must use the same id for the close to remove what the
 * show posted.
 */
package com.samsung.android.easysetup.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.samsung.android.easysetup.R;

public class BeaconNotification {
    private Context mContext;
    /**
     * Built from the Context passed to the first getInstance call. Contexts passed on later calls
     * are ignored.
     */
    private static BeaconNotification mBeaconNotification = null;
    private NotificationManager mNotification;

    private BeaconNotification(Context context) {
        mContext = context;
        mNotification = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static BeaconNotification getInstance(Context context) {
        if (mBeaconNotification == null) {
            mBeaconNotification = new BeaconNotification(context);
        }
        return mBeaconNotification;
    }

    public void notiShow(int id, String title, int icon) {
        if (mContext != null && mNotification != null) {
             // The notification is ongoing and has minimum priority, with the title also used as
             // ticker text. Posting again with the same id replaces the earlier notification.
             Notification noticompat = new Notification.Builder(mContext)
                                     .setContentTitle(title)
                                     .setSmallIcon(R.drawable.stat_fota)
                                     .setWhen(0)
                                     .setOngoing(true)
                                     .setPriority(Notification.PRIORITY_MIN)
                                     .setTicker(title)
                                     .build();
            mNotification.notify(id , noticompat);
        }
    }

    /**
     * Cancels only the notification with this id; an id that was never posted is simply passed to
     * cancel.
     */
    public void notiClose(int id) {
        if (mContext != null && mNotification != null) {
            mNotification.cancel(id);
        }
    }
}
