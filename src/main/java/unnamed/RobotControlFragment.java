/*
 * Drives a robot from a control screen. Joystick gestures become a start, move and end
 * remote-control session, buttons send single commands, and a repeating timer runs StatusPoller,
 * whose StatusUpdater reply handler sets the button labels, enabled states, power mode and battery
 * bar. Commands go out as UDP packets built by RobotProtocol for NavMainActivity.currentRobot. The
 * fragment, poller and updater share static flags (paused, remoteActive, handshakeDone, msgSeq)
 * and the instance fields running, returningHome, powerMode and errorCount. The updater writes
 * those fields, and the buttons read them to choose between commands such as start and pause.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidadvance.topsnackbar.TSnackbar;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.erz.joysticklibrary.JoyStick;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import java.net.DatagramSocket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;

import androidx.appcompat.app.AlertDialog;
import unnamed.EventTracker.EventBuilder;
import unnamed.EventTracker.TrackerBuilder;

/**
 * Screen with the joystick and the start, home, spot, find and power buttons. Every command goes
 * to NavMainActivity.currentRobot over UDP, and a status poll about once a second keeps the buttons in
 * step with the robot.
 */
public class RobotControlFragment extends Fragment {

    /**
     * The last converted joystick values that were sent. sendMove compares new input against them
     * and skips a move whose angle and power both changed by less than the thresholds below. They
     * are static, so they outlive this fragment instance; releasing the stick and onPause reset
     * them to 0.
     */
    private static double lastAngle;
    private static double lastPower;
    /**
     * This is the minimum change that lets an unforced move through, measured after conversion.
     * Because raw power is divided by 270, a power change of 0.1 is 27 raw joystick units.
     */
    private static double angleThreshold = 0.1;
    private static double powerThreshold = 0.1;
    /**
     * Built in onCreateView around a StatusPoller for the current views. The timer never starts
     * this thread itself; it wraps it as a Runnable in a fresh thread on every tick, so its run
     * can execute any number of times.
     */
    private static Thread pollThread;
    /**
     * The highest msg_seq accepted from a status reply; StatusUpdater drops replies at or below
     * it.
     */
    static int msgSeq;
    /**
     * Static so that dismissSnackbar and onDestroyView can close the bar that showNoConnection
     * last opened.
     */
    private static TSnackbar snackbar;
    /**
     * Set by StatusPoller after a hello reply; while it is false, each poll first tries the
     * handshake.
     */
    static boolean handshakeDone;
    /**
     * True between a joystick touch-down and its release or onPause. It gates sendMove and the 750
     * ms resend loop, and it decides whether StatusUpdater may change the joystick's enabled state
     * and refresh the battery bar unconditionally.
     */
    static boolean remoteActive;
    /**
     * Set in onPause and cleared in onStart and onResume. While it is set, the poller returns
     * early and both snackbar methods do nothing.
     */
    static boolean paused;
    public ImageView errorIcon;
    public LinearLayout errorLayout;
    public TextView errorText;
    /**
     * Only set when the host activity implements ActivityCallbacks; otherwise it stays null.
     */
    private ActivityCallbacks callbacks;
    private Handler handler;
    private Runnable remoteUpdater;
    /**
     * Written by StatusUpdater from the reported robot state. The start button sends app_start
     * while it is false and app_pause while it is true.
     */
    boolean running;
    /**
     * True while StatusUpdater sees BACK_TO_CHARGE; the home button then sends app_pause instead
     * of app_charge.
     */
    boolean returningHome;
    /**
     * Counts failed polls or unreadable replies, and any accepted reply resets it to 0. The
     * no-connection bar appears only when the count reaches exactly 3.
     */
    int errorCount;
    private final Semaphore statusThreads = new Semaphore(1, true);
    /**
     * Sequence number for app_rc_move packets. It is reset to 1 on touch-down, incremented after
     * each move, and sent with app_rc_end.
     */
    private int moveSeq = 1;
    /**
     * At most one live timer exists per fragment, because startStatusTimer cancels the previous
     * one before scheduling a new one.
     */
    private Timer statusTimer;

    /**
     * Index of the current suction mode: 0 is low, 3 is super and 4 is mop. The power button
     * advances it, and StatusUpdater overwrites it from the robot's fan_power.
     */
    int powerMode = 0;

    public RobotControlFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ActivityCallbacks) {
            callbacks = (ActivityCallbacks) context;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records a screen view for analytics. Any exception is swallowed, so tracking cannot stop
        // the fragment from being created.
        try {
            DeviceSession robotClient= MainNavHelper.getRobotClient();
            TrackerBuilder builder = EventTracker.track().screen("/Main");
            builder.title("Main");
            builder.with(robotClient);
        } catch (Exception e) {
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        final JoyStick joystick = view.findViewById(R.id.joy2);
        // Only onMove does work here. Each move passes the raw angle and power to sendMove, which
        // drops them unless a remote session is active.
        joystick.setListener(new JoyStick.JoyStickListener() {
            @Override
            public void onTap() {

            }

            @Override
            public void onDoubleTap() {

            }

            @Override
            public void onMove(JoyStick joyStick, double rotate, double power, int TouchZone) {
                sendMove(rotate, power, false);
            }
        });
        // The no-argument Handler binds to the looper of the thread that creates it, which is the
        // main thread here, so remoteUpdater's resends run on the UI thread.
        handler = new Handler();

        // Resend loop: while remoteActive is set, it sends the joystick's current position with
        // override on, so a stick held still still sends a move every 750 ms. Once remoteActive is
        // false, it returns without reposting, which ends the loop.
        remoteUpdater = new Runnable() {
            @Override
            public void run() {
                if (!remoteActive) {
                    return;
                }
                sendMove(joystick.getAngle(),joystick.getPower(),true);
                handler.postDelayed(remoteUpdater, 750);
            }
        };
        // Returning false leaves the event unconsumed, so the joystick's own touch handling still
        // runs and calls onMove.
        joystick.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        try {
                            RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getRobotAddress(),
                                    RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_rc_start", null));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A new session restarts move numbering at 1 before its first move goes
                        // out.
                        moveSeq = 1;
                        remoteActive = true;
                        // A resend still pending from a tap within the last 750 ms would start a second loop.
                        handler.removeCallbacks(remoteUpdater);
                        // Sends a forced move at once and schedules the next resend.
                        remoteUpdater.run();

                        DeviceSession robotClient1 = MainNavHelper.getRobotClient();
                        EventBuilder builder1 = EventTracker.track().event(StringCrypto.decrypt("bTrQ67fYkCUm2XMUXoKwhw==", StringCrypto.getKey()), "action");
                        builder1.name(StringCrypto.decrypt("RbOMPvfG1zb162aI4Q01uw==", StringCrypto.getKey()));
                        builder1.value(1000);
                        builder1.with(robotClient1);
                        break;
                    // A cancel is handled like a lift, so a session interrupted by the system
                    // still ends.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:

                        try {
                            // app_rc_end carries moveSeq, which is one past the number of the last
                            // move sent.
                            RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getRobotAddress(),
                                    RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_rc_end", RobotProtocol.buildSeqNumArray(moveSeq)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Zeroing the stored values means the first unforced move of the next
                        // touch is compared against a centred stick.
                        lastAngle = 0;
                        lastPower = 0;
                        // Clearing the flag stops remoteUpdater at its next run and makes sendMove
                        // ignore further onMove calls.
                        remoteActive = false;
                }
                return false;
            }
        });
        FancyButton startButton = view.findViewById(R.id.button_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This flag and the button label come from the last status reply, not from the
                // tap. A tap only sends the command and restarts polling, and the next reply then
                // updates both.
                if (!running) {
                    SharedPreferences prefs = NavMainActivity.instance.getSharedPreferences("settings", Context.MODE_PRIVATE);
                    // With the verify_start setting on, app_start waits for a confirming tap. The
                    // early return skips the poll restart below, because the dialog's yes handler
                    // restarts polling itself.
                    if (prefs.getBoolean("verify_start", false)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NavMainActivity.instance);
                        alertDialogBuilder.setTitle(getString(R.string.confirmation_required));
                        alertDialogBuilder.setMessage(getString(R.string.confirm_start_dialog));
                        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                    DeviceSession robotClient1 = MainNavHelper.getRobotClient();
                                    EventBuilder builder1 = EventTracker.track().event(StringCrypto.decrypt("bTrQ67fYkCUm2XMUXoKwhw==", StringCrypto.getKey()), "action");
                                    builder1.name("Start Clean");
                                    builder1.value(1000);
                                    builder1.with(robotClient1);
                                try {
                                    RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getRobotAddress(),
                                            RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_start", null));
                                } catch (Exception e) {
                                }
                                startStatusTimer();
                            }
                        });
                        alertDialogBuilder.setNegativeButton(android.R.string.no, null);
                        alertDialogBuilder.show();
                        return;
                    } else {
                        DeviceSession robotClient1 = MainNavHelper.getRobotClient();
                        EventBuilder builder1 = EventTracker.track().event(StringCrypto.decrypt("bTrQ67fYkCUm2XMUXoKwhw==", StringCrypto.getKey()), "action");
                        builder1.name("Start Clean");
                        builder1.value(1000);
                        builder1.with(robotClient1);
                        try {
                            RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getRobotAddress(),
                                    RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_start", null));
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // While the robot is cleaning, the same button pauses it.
                    try {
                        RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getRobotAddress(),
                                RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_pause", null));
                    } catch (Exception e) {
                    }
                }
                // Restarting the timer runs a poll at once (delay 0) instead of up to a second
                // later, so the buttons catch up with the command quickly.
                startStatusTimer();
            }
        });
        FancyButton homeButton = view.findViewById(R.id.button_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // While the robot is heading to the dock, the button aborts the return with
                    // app_pause.
                    if (!returningHome){

                        DeviceSession robotClient1 = MainNavHelper.getRobotClient();
                        EventBuilder builder1 = EventTracker.track().event(StringCrypto.decrypt("bTrQ67fYkCUm2XMUXoKwhw==", StringCrypto.getKey()), "action");
                        builder1.name("GoHome");
                        builder1.value(1000);
                        builder1.with(robotClient1);
                        try {
                            RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getRobotAddress(),
                                    RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_charge", null));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getRobotAddress(),
                                    RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_pause", null));
                        } catch (Exception e) {
                        }
                    }
                    startStatusTimer();

            }
        });
        FancyButton spotButton = view.findViewById(R.id.button_spot);
        spotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceSession robotClient1 = MainNavHelper.getRobotClient();
                EventBuilder builder1 = EventTracker.track().event(StringCrypto.decrypt("bTrQ67fYkCUm2XMUXoKwhw==", StringCrypto.getKey()), "action");
                builder1.name("CleanSpot");
                builder1.value(1000);
                builder1.with(robotClient1);
                try {
                    RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getRobotAddress(),
                            RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_spot", null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startStatusTimer();
            }
        });

        FancyButton findButton = view.findViewById(R.id.button_find);
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceSession robotClient1 = MainNavHelper.getRobotClient();
                try {
                    RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getRobotAddress(),
                            RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "find_me", null));                } catch (Exception e) {}
                startStatusTimer();
            }
        });





        // The error widgets start hidden. StatusUpdater shows the layout, blinks the icon and
        // fills in the text when the robot reports a malfunction.
        errorIcon = view.findViewById(R.id.imageView3);

        if (errorIcon.getAnimation() == null)
            errorIcon.clearAnimation();
        errorIcon.setVisibility(View.INVISIBLE);
        errorText = view.findViewById(R.id.error_text);
        errorLayout = view.findViewById(R.id.linearLayout4);
        FancyButton powerButton = view.findViewById(R.id.button_power);
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceSession robotClient1 = MainNavHelper.getRobotClient();
                // Each tap advances one mode and wraps back to low. Mop mode (4) is in the cycle
                // only when the robot has a mop at level 2 or more. For example, from mode 3
                // without such a mop the next tap gives 4, which wraps to 0.
                powerMode++;
                if (NavMainActivity.currentRobot.hasMop() && NavMainActivity.currentRobot.getMopLevel()>=2){
                    if (powerMode > 4)
                        powerMode = 0;
                } else {
                    if (powerMode > 3)
                        powerMode = 0;
                }
                // The chosen mode code is sent as the only element of the set_custom_mode params.
                // The label changes at once, before any reply arrives.
                JSONArray params = new JSONArray();
                switch (powerMode) {
                    case 0:
                        powerButton.setText(getResources().getString(R.string.lowpower));
                        powerButton.setBorderColor(Color.GREEN);
                        params.put(NavMainActivity.currentRobot.lowPowerCode(true));
                        break;
                    case 1:
                        powerButton.setText(getResources().getString(R.string.mediumpower));
                        powerButton.setBorderColor(getResources().getColor(R.color.colorPrimary));
                        params.put( NavMainActivity.currentRobot.mediumPowerCode(true));
                        break;
                    case 2:
                        powerButton.setText(getResources().getString(R.string.highpower));
                        powerButton.setBorderColor(Color.YELLOW);
                        params.put(NavMainActivity.currentRobot.highPowerCode(true));
                        break;
                    case 3:
                        powerButton.setText(getResources().getString(R.string.superpower));
                        powerButton.setBorderColor(Color.RED);
                        params.put(NavMainActivity.currentRobot.superPowerCode(true));
                        break;
                    case 4:
                        powerButton.setText(getResources().getString(R.string.mopmode));
                        powerButton.setBorderColor(getResources().getColor(R.color.colorPrimary));
                        params.put(NavMainActivity.currentRobot.mopModeCode());
                        break;

                }
                try {
                    RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getRobotAddress(),
                            RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "set_custom_mode", params));
                } catch (Exception e) {
                }

            }
        });

        final TextView battery = view.findViewById(R.id.battery_text);
        final NumberProgressBar batteryProgress = view.findViewById(R.id.progressBar);
        // Rebuilt with each new view and stored statically, so the timer always polls into the
        // views of the newest onCreateView.
        pollThread = new Thread(new StatusPoller(this, powerButton, startButton, homeButton, spotButton, findButton, joystick, batteryProgress, view));

        // The first poll runs straight away.
        startStatusTimer();


        return view;
    }
    /**
     * Shows a red, indefinite no-connection bar at the top of the view. It stays until an accepted
     * status reply calls dismissSnackbar or the view is destroyed. Any exception while building
     * the bar is swallowed.
     */
    void showNoConnection(View view) {
        if (paused)
            return;
        try {
        snackbar = TSnackbar.make(view, getResources().getString(R.string.main_no_conn), TSnackbar.LENGTH_INDEFINITE);
        // -1 is the ARGB int for opaque white.
        snackbar.setActionTextColor(-1);
        // Get the Snackbars view
        View snackbarView = snackbar.getView();
            // On API 21 and above, the bar is pushed down by 150 px of top padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                snackbarView.setTranslationZ(-10);
                snackbarView.setPadding(0, 150, 0, 0);

            }
        // Change the background color
        snackbarView.setBackgroundColor(Color.parseColor("#FF0000"));
        // Change the text color from the underlying TextView
        TextView tv = snackbarView.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        tv.setGravity(Gravity.CENTER);
        snackbar.show();

    } catch (Exception e){}}

    /**
     * Skipped while paused, so a reply that arrives then leaves the bar as it is; onDestroyView below
     * dismisses it without checking the flag.
     */
    void dismissSnackbar(){
        if (paused)
            return;
        try{
            if (snackbar != null)
                snackbar.dismiss();
        } catch (Exception e){}
    }

    // Turns the joystick angle and power into an app_rc_move command; small changes are skipped unless forced
    private void sendMove(double rotate, double power, boolean override){
        // Example: rotate 1.0 and raw power 135 give power 0.5 and rotate -(1.0 - 1.5) = 0.5.
        // velocityRatio is then 0.1, so power drops to 0.4 and is clamped to 0.28. With rotate
        // -1.0 the sign is removed first, power becomes -0.5, and the same steps give rotate -0.5
        // and power -0.28.
        power = power / 270;
        boolean positive = true;
        if (rotate < 0){
            positive = false;
            rotate = rotate * -1;
            power = power * -1;
        }
        rotate = -1 * (rotate - 1.5);
        if (!positive)
            rotate = rotate * -1;
        // The conversion runs first, but nothing is stored or sent unless a session is active.
        if (!remoteActive)
            return;
        // An unforced move needs a change of at least 0.1 in angle or in power. The resend loop
        // passes override, so its moves are always sent.
        if (Math.abs(rotate - lastAngle) < angleThreshold && Math.abs(power-lastPower) < powerThreshold && !override)
            return;
        // The values stored here are taken before the turn adjustment and clamp, so the threshold
        // compares converted input rather than what was sent.
        lastAngle = rotate;
        lastPower = power;
        // Any turn smaller than 0.1 in size, of either sign, becomes 0.0001. This also makes
        // velocityRatio almost zero, so power is barely reduced.
        if (Math.abs(rotate) < 0.1)
            rotate = 0.0001;
        // Turning reduces speed by a fifth of the turn's size. Power is held on its own side of
        // zero, so a sharp turn brings it to 0 rather than reversing it.
        double velocityRatio = Math.abs(rotate / 5);
        if (!positive){
            power = power + velocityRatio;
            if (power > 0)
                power = 0;
        } else {
            power = power - velocityRatio;
            if (power < 0)
                power = 0;
        }
        // Final power is limited to the range -0.28 to 0.28.
        if (power > 0.280)
            power = 0.280;
        if (power < -0.280)
            power = -0.280;
        try {
            RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getRobotAddress(),
                    RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_rc_move", RobotProtocol.buildVelocityParams(rotate, power, moveSeq, 1000)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The counter rises even when the send threw, so numbers may be skipped but are never
        // reused within a session.
        moveSeq++;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (snackbar != null)
                snackbar.dismiss();
        } catch (Exception e) {}
    }

    /**
     * Has no methods; onAttach only checks whether the host implements it.
     */
    public interface ActivityCallbacks {
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clearing paused before restarting lets the new timer's polls run. onStart and onResume
        // both restart the timer, but each call cancels the previous one first.
        paused = false;
        startStatusTimer();
    }
    @Override
    public void onStart(){
        super.onStart();
        paused = false;
        startStatusTimer();
    }

    /**
     * Polling is already stopped in onPause, which runs before onStop.
     */
    @Override
    public void onStop(){
        super.onStop();

    }

    /**
     * Cancels any previous timer, then polls once immediately and every 1000 ms after that. Each
     * tick wraps pollThread in a new thread and joins it. Timer runs its tasks one at a time on a
     * single thread, so the join keeps polls from this timer from overlapping, even when a poll
     * blocks on 2 s receive timeouts.
     */
    private void startStatusTimer(){
        try {
            if (statusTimer != null)
                statusTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        statusTimer = new Timer();
        try {
            statusTimer.schedule(new TimerTask() {
                public void run() {
                    Thread statusPollOnce = new Thread(pollThread);
                    try {
                        statusPollOnce.start();
                        try {
                            statusPollOnce.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sets the bar's value and colours its text and reached part from a theme attribute:
     * chargecolor while charging, colorAccent otherwise. If the attribute has no value, yellow or
     * blue is used. The TypedArray is recycled after its single read.
     */
    public void updateBatteryBar(NumberProgressBar batteryProgress, int battery, boolean charging){
        try {
            batteryProgress.setProgress(battery);
            TypedArray a;
            int color;
            if (charging) {
                a = NavMainActivity.instance.getTheme().obtainStyledAttributes(new int[]{R.attr.chargecolor});
                color = a.getColor(0,Color.YELLOW);
                batteryProgress.setProgressTextColor(color);
            } else {
                a = NavMainActivity.instance.getTheme().obtainStyledAttributes(new int[]{R.attr.colorAccent});
                color = a.getColor(0,Color.BLUE);
                batteryProgress.setProgressTextColor(color);
            }
            batteryProgress.setReachedBarColor(color);
            a.recycle();
            batteryProgress.invalidate();

        } catch (Exception e) {}
    }

    @Override
    public void onPause(){
        super.onPause();
        // paused is set first so that a poll or reply already under way stops at its paused check;
        // cancelling the timer then stops further ticks.
        paused = true;
        try {
            statusTimer.cancel();
        } catch (Exception e) {}
        // Leaving the screen mid-drive ends the session the same way as lifting the finger.
        if (remoteActive){
            try {
                RobotProtocol.sendPacketAsync(new DatagramSocket(), NavMainActivity.currentRobot.getRobotAddress(),
                        RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "app_rc_end", RobotProtocol.buildSeqNumArray(moveSeq)));
            } catch (Exception e) {
            }
            lastAngle = 0;
            lastPower = 0;
            remoteActive = false;
        }
    }









}
