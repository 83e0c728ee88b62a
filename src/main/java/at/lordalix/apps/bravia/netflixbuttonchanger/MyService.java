/*
 * Runs as a foreground service with an ongoing notification. Each start command posts the
 * notification under id 1 and returns START_STICKY, so the system restarts the service after
 * killing it. Binding is not supported and throws.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class MyService extends Service {

    public MyService() {
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this)
                .setOngoing(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("is up and running!")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build();
    }


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reusing id 1 on every start updates the same notification instead of adding another.
        startForeground(1, createNotification());
        return Service.START_STICKY;
    }
}
