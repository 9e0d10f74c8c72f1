/*
 * Carries out one robot command that arrives as an intent, typically from a notification action,
 * and then removes that notification. The request is built from the "action" and "params" extras
 * and sent to NavMainActivity.currentRobot.
 */
package de.briroto.xiaomi;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import java.net.DatagramSocket;

import org.json.JSONArray;

import unnamed.RobotProtocol;

public class WearReceiverService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The intent must carry extras; a missing "action" does nothing, and any exception,
        // including a null currentRobot, ends in a no-connection toast instead of a crash.
        if (intent.getExtras().getString("action") != null) {
            try {
                // Opens a fresh UDP socket for each command; the encoded request goes to the
                // current robot's address, with "params" expected to be a JSONArray.
                RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, intent.getExtras().getString("action"), (JSONArray) intent.getExtras().get("params")));
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(intent.getExtras().getInt("id"));
            } catch (Exception e) {
                Toast.makeText(this, R.string.main_no_conn, Toast.LENGTH_SHORT).show();
            }

        }

        // START_NOT_STICKY stops the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;

    }
}
