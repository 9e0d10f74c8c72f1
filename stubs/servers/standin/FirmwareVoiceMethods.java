/*
 * Firmware and voice installs advance here only when the app asks: nothing is downloaded from
 * otaUrl or any voice package address, unlike a real robot, which fetches the package itself.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain stand-in for the robot's firmware update and voice methods. An OTA goes downloading (50 %
 * more at each progress query), installing, then idle with the new firmware (or failed); a voice
 * install goes downloading (50 % more at each progress query), installed (state 3), then idle.
 */
public class FirmwareVoiceMethods implements RobotStandIn.Methods {
    public volatile String otaState = "idle";
    public volatile int otaProgress = 0;
    public volatile String otaUrl;
    /** While true, an OTA ends failed. */
    public volatile boolean otaFails = false;

    public volatile int volume = 90;
    public volatile int soundInUse = 1;
    public volatile int soundInProgress = 0;
    public volatile int soundState = 0;
    public volatile int soundProgress = 0;

    @Override
    public synchronized Object answer(RobotStandIn robot, String method, Object params) throws Exception {
        switch (method) {
            case "miIO.ota":
                otaUrl = ((JSONObject) params).getString("app_url");
                otaState = "downloading";
                otaProgress = 0;
                return new JSONArray().put("ok");
            case "miIO.get_ota_state":
                if (otaState.equals("installing")) {
                    otaState = otaFails ? "failed" : "idle";
                    if (!otaFails) robot.fwVer = titleOf(otaUrl);
                } else if (otaState.equals("downloading") && otaProgress >= 100) {
                    otaState = "installing";
                }
                return new JSONArray().put(otaState);
            case "miIO.get_ota_progress":
                // Progress rises by 50 on each get_ota_progress call, however little time has
                // passed. A real robot's progress follows its download instead.
                otaProgress = Math.min(100, otaProgress + 50);
                return new JSONArray().put(otaProgress);
            case "get_sound_volume":
                return new JSONArray().put(volume);
            case "change_sound_volume":
                volume = ((JSONArray) params).getInt(0);
                return new JSONArray().put("ok");
            case "test_sound_volume":
                return new JSONArray().put("ok");
            case "get_current_sound":
                return new JSONArray().put(new JSONObject().put("sid_in_use", soundInUse).put("sid_in_progress", soundInProgress).put("msg_ver", 1));
            case "dnld_install_sound":
                // Only sid is read from the request, and no package is fetched. Each later
                // get_sound_progress then adds 50 to the progress.
                soundInProgress = ((JSONObject) params).getInt("sid");
                soundState = 1;
                soundProgress = 0;
                return soundProgress();
            case "get_sound_progress":
                if (soundState == 3) {
                    soundState = 0;
                    soundInProgress = 0;
                } else if (soundState == 1 && (soundProgress += 50) >= 100) {
                    soundState = 3;
                    soundInUse = soundInProgress;
                }
                return soundProgress();
            default:
                return null;
        }
    }

    private JSONArray soundProgress() throws Exception {
        return new JSONArray().put(new JSONObject().put("progress", soundProgress).put("sid_in_progress", soundInProgress)
                .put("state", soundState).put("error", 0));
    }

    /** The fw_title of the firmware.json entry with that package url. */
    private static String titleOf(String url) throws Exception {
        JSONArray list = new JSONArray(new String(WebStandIn.data("firmware.json"), "UTF-8"));
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("fw_pkg_url").equals(url)) return list.getJSONObject(i).getString("fw_title");
        }
        return "unknown";
    }
}
