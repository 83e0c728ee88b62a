package at.lordalix.apps.bravia.netflixbuttonchanger;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.a.b.ab;

public class MyService extends Service {

    public MyService() {
    }

    private Notification createNotification() {
        ab.d mBuilder =
                new ab.d(this);
        mBuilder.a(true)
                .a(getString(R.string.app_name))
                .b("is up and running!")
                .a(android.R.drawable.ic_dialog_info);
        return mBuilder.a();
    }


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground with a notification so the process keeps running; START_STICKY asks the
        // system to restart the service after it is killed.
        startForeground(1, createNotification());
        return Service.START_STICKY;
    }
}
