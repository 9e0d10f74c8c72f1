/*
 * Sends the device an upd_timer request when an entry's switch is toggled, carrying the entry's id
 * as a string and "on" or "off". The request goes on a fresh socket through RobotProtocol's async
 * send; any error is dropped and the list is not reloaded.
 */
package unnamed;

import de.briroto.xiaomi.NavMainActivity;

import java.net.DatagramSocket;

import org.json.JSONArray;

public class LoadedAlarmToggleListener implements Alarm.AlarmToggleCallback {
    @SuppressWarnings("unused")
    public LoadedAlarmToggleListener(ShowAlarmsTask showAlarmsTask) {
    }

    @Override
    public void onToggle(Alarm alarm) {
        final JSONArray array = new JSONArray();
        array.put(String.valueOf(alarm.getId()));
        array.put(alarm.isEnabled() ? "on" : "off");

        try {
            RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "upd_timer", array));
        } catch (Exception ignored) {
        }
    }
}
