/*
 * Applies one decoded get_status reply to the control screen on the main thread. It reads the
 * first object of the reply's result array and drops it unless its msg_seq is newer than the last
 * one applied. It then syncs the power button and powerMode from fan_power and the error display
 * from the state. It also sets the labels and enabled states of the start, home, spot, find and
 * power buttons and the joystick, and updates the battery bar. A reply that cannot be parsed
 * counts as a failed poll in the same errorCount that StatusPoller uses.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.PacketCodec.DecodedPacket;
import unnamed.RobotProtocol.RobotState;

class StatusUpdater implements Runnable {
    private final StatusPoller poller;
    private final DecodedPacket packet;

    StatusUpdater(StatusPoller poller, DecodedPacket packet) {
        this.poller = poller;
        this.packet = packet;
    }

    public void run() {
        try {
            JSONObject json = new JSONObject(new String(packet.payload));
            JSONArray result = json.getJSONArray("result");
            JSONObject state = result.getJSONObject(0);
            // A missing or non-integer msg_seq throws into the catch below and counts as an error.
            int seq = (Integer) state.get("msg_seq");

            // msgSeq starts at 0 for each robot (at start and at a switch in the drawer) and only
            // grows, so a duplicate or older reply is dropped before anything changes. For example,
            // with 41 stored, 41 is ignored and 42 applied. A dropped reply also leaves errorCount
            // and the snackbar untouched.
            if (seq <= RobotControlFragment.msgSeq) {
                return;
            }

            // From here on the reply is accepted. The bar is dismissed, the failure count restarts
            // and the sequence advances, all before the remaining fields are read.
            poller.fragment.dismissSnackbar();
            poller.fragment.errorCount = 0;
            RobotControlFragment.msgSeq = seq;

            if (state.has("msg_ver")) {
                NavMainActivity.currentRobot.setMsgVer(state.getInt("msg_ver"));
            }

            if (state.has("in_cleaning")) {
                int inCleaning = state.getInt("in_cleaning");
            }

            if (state.has("map_present")) {
                int mapPresent = state.getInt("map_present");
            }

            if (state.has("fan_power")) {
                int fanPower = state.getInt("fan_power");

                // Each mode matches either of the robot's two codes for it. The label check means
                // a branch only fires when the label differs, so repeated replies leave the button
                // alone. powerMode is set so the next tap continues from the robot's mode; for
                // example, a reported high gives 2, and the next tap selects super.
                if ((fanPower == NavMainActivity.currentRobot.lowPowerCode()
                        || fanPower == NavMainActivity.currentRobot.lowPowerCode(true))
                        && !poller.powerButton.getText().equals(poller.fragment.getResources().getString(R.string.lowpower))) {
                    poller.powerButton.setText(poller.fragment.getResources().getString(R.string.lowpower));
                    poller.powerButton.setBorderColor(Color.GREEN);
                    poller.fragment.powerMode = 0;
                } else if ((fanPower == NavMainActivity.currentRobot.mediumPowerCode()
                        || fanPower == NavMainActivity.currentRobot.mediumPowerCode(true))
                        && !poller.powerButton.getText().equals(poller.fragment.getResources().getString(R.string.mediumpower))) {
                    poller.powerButton.setText(poller.fragment.getResources().getString(R.string.mediumpower));
                    poller.powerButton.setBorderColor(poller.fragment.getResources().getColor(R.color.colorPrimary));
                    poller.fragment.powerMode = 1;
                } else if ((fanPower == NavMainActivity.currentRobot.highPowerCode()
                        || fanPower == NavMainActivity.currentRobot.highPowerCode(true))
                        && !poller.powerButton.getText().equals(poller.fragment.getResources().getString(R.string.highpower))) {
                    poller.powerButton.setText(poller.fragment.getResources().getString(R.string.highpower));
                    poller.powerButton.setBorderColor(Color.YELLOW);
                    poller.fragment.powerMode = 2;
                } else if ((fanPower == NavMainActivity.currentRobot.superPowerCode()
                        || fanPower == NavMainActivity.currentRobot.superPowerCode(true))
                        && !poller.powerButton.getText().equals(poller.fragment.getResources().getString(R.string.superpower))) {
                    poller.powerButton.setText(poller.fragment.getResources().getString(R.string.superpower));
                    poller.powerButton.setBorderColor(Color.RED);
                    poller.fragment.powerMode = 3;
                } else if (fanPower == NavMainActivity.currentRobot.mopModeCode()
                        && NavMainActivity.currentRobot.hasMop()
                        && !poller.powerButton.getText().equals(poller.fragment.getResources().getString(R.string.mopmode))) {
                    poller.powerButton.setText(poller.fragment.getResources().getString(R.string.mopmode));
                    poller.powerButton.setBorderColor(Color.BLUE);
                    poller.fragment.powerMode = 4;
                }
            }

            // A missing state or error_code throws here, after msgSeq has already advanced, and
            // the reply is then counted as an error.
            RobotState status = RobotState.fromCode((Integer) state.get("state"));
            int battery = RobotProtocol.getBattery(state);
            int errorCode = state.getInt("error_code");

            // The blink starts only when no animation is running, so repeated replies do not
            // restart it. It fades from 1 to 0 in 500 ms and back, forever.
            if (status.equals(RobotState.MALFUNCTIONING)) {
                if (poller.fragment.errorIcon.getAnimation() == null) {
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(500);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setRepeatMode(Animation.REVERSE);
                    poller.fragment.errorIcon.startAnimation(anim);
                }

                poller.fragment.errorText.setText(ErrorMessages.getMessage(NavMainActivity.instance, errorCode));
                poller.fragment.errorLayout.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared only when an animation was running, which is the case after
                // a malfunction display.
                if (poller.fragment.errorIcon.getAnimation() != null) {
                    poller.fragment.errorIcon.clearAnimation();
                    poller.fragment.errorText.setText("");
                }

                if (poller.fragment.errorLayout != null) {
                    poller.fragment.errorLayout.setVisibility(View.GONE);
                }
            }

            // The label and running change only on a transition between cleaning and not cleaning.
            // The start button reads running to choose between app_start and app_pause.
            if (status.equals(RobotState.CLEAN)
                    || status.equals(RobotState.ZONED_CLEAN)
                    || status.equals(RobotState.ROOM_CLEAN)) {
                if (!poller.fragment.running) {
                    poller.fragment.running = true;
                    poller.startButton.setText(poller.fragment.getResources().getString(R.string.main_pause));
                }
            } else if (status.equals(RobotState.SPOT_CLEAN)) {
                if (!poller.fragment.running) {
                    poller.fragment.running = true;
                    poller.startButton.setText(poller.fragment.getResources().getString(R.string.main_stop));
                }
            } else {
                if (poller.fragment.running) {
                    poller.fragment.running = false;
                    poller.startButton.setText(poller.fragment.getResources().getString(R.string.main_start));
                }
            }

            // Home is disabled while docked, cleaning, malfunctioning or in GOTO. BACK_TO_CHARGE
            // is not in this list, so the button stays usable for aborting the return.
            if (status.equals(RobotState.CHARGING)
                    || status.equals(RobotState.FULL_CHARGE)
                    || status.equals(RobotState.SPOT_CLEAN)
                    || status.equals(RobotState.CLEAN)
                    || status.equals(RobotState.MALFUNCTIONING)
                    || status.equals(RobotState.GOTO)
                    || status.equals(RobotState.ZONED_CLEAN)
                    || status.equals(RobotState.ROOM_CLEAN)) {
                if (poller.homeButton.isEnabled()) {
                    poller.homeButton.setEnabled(false);
                }
            } else if (!poller.homeButton.isEnabled()) {
                poller.homeButton.setEnabled(true);
            }

            // During a return to the dock every other control is locked, and returningHome
            // switches the home button to sending app_pause.
            if (status.equals(RobotState.BACK_TO_CHARGE)) {
                poller.homeButton.setText(poller.fragment.getResources().getString(R.string.abort_home));
                poller.startButton.setEnabled(false);
                poller.spotButton.setEnabled(false);
                poller.findButton.setEnabled(false);
                poller.joystick.setEnabled(false);
                poller.powerButton.setEnabled(false);
                poller.fragment.returningHome = true;
            } else {
                // The home label is restored once, when the return ends.
                if (poller.fragment.returningHome) {
                    poller.fragment.returningHome = false;
                    poller.homeButton.setText(poller.fragment.getResources().getString(R.string.main_returnhome));
                }

                if (!poller.startButton.isEnabled()) {
                    poller.startButton.setEnabled(true);
                }

                // Suction cannot be changed during a spot clean.
                if (status.equals(RobotState.SPOT_CLEAN)) {
                    if (poller.powerButton.isEnabled()) {
                        poller.powerButton.setEnabled(false);
                    }
                } else if (!poller.powerButton.isEnabled()) {
                    poller.powerButton.setEnabled(true);
                }

                if (status.equals(RobotState.SPOT_CLEAN)
                        || status.equals(RobotState.CLEAN)
                        || status.equals(RobotState.MALFUNCTIONING)
                        || status.equals(RobotState.ZONED_CLEAN)
                        || status.equals(RobotState.ROOM_CLEAN)
                        || status.equals(RobotState.GOTO)) {
                    if (poller.spotButton.isEnabled()) {
                        poller.spotButton.setEnabled(false);
                    }

                    // The joystick is changed only when no session is active, so a reply never
                    // cuts off a drive in progress.
                    if (!RobotControlFragment.remoteActive) {
                        poller.joystick.setEnabled(false);
                    }
                } else {
                    if (!poller.spotButton.isEnabled()) {
                        poller.spotButton.setEnabled(true);
                    }

                    if (!RobotControlFragment.remoteActive) {
                        poller.joystick.setEnabled(true);
                    }
                }

                if (!poller.findButton.isEnabled()) {
                    poller.findButton.setEnabled(true);
                }
            }

            poller.homeButton.invalidate();
            poller.startButton.invalidate();

            // During a drive the bar is redrawn only when the value changes; otherwise every reply
            // refreshes it. Only CHARGING uses the charge colour; FULL_CHARGE does not.
            if (poller.batteryBar.getProgress() != battery || !RobotControlFragment.remoteActive) {
                poller.fragment.updateBatteryBar(poller.batteryBar, battery, status.equals(RobotState.CHARGING));
            }
        } catch (Exception e) {
            // errorCount is shared with StatusPoller, so network failures and bad replies add up
            // toward the third failure that shows the bar.
            NavMainActivity.currentRobot.reportError();
            poller.fragment.errorCount++;

            if (poller.fragment.errorCount == 3) {
                poller.fragment.showNoConnection(poller.rootView);
            }
        }
    }
}
