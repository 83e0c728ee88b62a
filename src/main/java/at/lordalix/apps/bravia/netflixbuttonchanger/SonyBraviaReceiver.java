package at.lordalix.apps.bravia.netflixbuttonchanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles broadcasts on Sony devices, where BaseApplication enables it. Boot completion, user
 * foreground, package replaced and the app's own button action are only logged. The global button
 * action is the only one acted on: it is forwarded as an explicit button broadcast to
 * MyNetflixButtonReceiver, which launches the stored app.
 */
public class SonyBraviaReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.i("SonyBraviaReceiver", Intent.ACTION_BOOT_COMPLETED);
        }
        else if(Intent.ACTION_USER_FOREGROUND.equals(intent.getAction()) ) {
            Log.i("SonyBraviaReceiver", Intent.ACTION_USER_FOREGROUND);
        }
        else if(context.getString(R.string.broadcast_action_netflix_button).equals(intent.getAction())) {
            Log.i("SonyBraviaReceiver", Intent.ACTION_USER_PRESENT);
        }
        else if("android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            Log.i("SonyBraviaReceiver", "android.intent.action.MY_PACKAGE_REPLACED");
        }
        else if("android.intent.action.GLOBAL_BUTTON".equals(intent.getAction())) {
            try {
                // Explicit target, so the button broadcast reaches MyNetflixButtonReceiver
                // directly.
                Intent i = new Intent(context, MyNetflixButtonReceiver.class);
                i.setAction(context.getString(R.string.broadcast_action_netflix_button));
                context.sendBroadcast(i);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
