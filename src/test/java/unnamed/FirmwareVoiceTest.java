/*
 * Checks FirmwareFragment, VoiceFragment and VoicePackageAdapter against the robot's
 * FirmwareVoiceMethods handler and the web routes in FirmwareVoiceRoutes. Before each test a robot
 * carrying the server's model is stored and the app is launched. Each test opens a screen through
 * the drawer, waits until its refresh ends, and then checks rows, dialogs, the commands the robot
 * received, toasts and the file of a played preview. Several tests count sockets through
 * StatusHistoryScheduleTest.sockets() before and after, to see that updates, refreshes and install
 * polls do not leave sockets open. The shared server state the tests change is restored after each
 * one. The last tests use VoiceInfo.parse and an adapter built directly, without a refresh.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;
import de.briroto.xiaomi.StartedApp;

import java.io.File;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.FirmwareVoiceMethods;
import standin.FirmwareVoiceRoutes;
import standin.RobotStandIn;

/** The firmware and voice package screens against the robot and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareVoiceTest {
    /**
     * The robot's handler for firmware and voice methods. Its fields set how the robot answers and
     * record the volume it received.
     */
    private FirmwareVoiceMethods methods;
    private NavMainActivity activity;

    @Before
    public void launch() throws Exception {
        StartedApp.standIns();
        methods = StartedApp.robot.handler(FirmwareVoiceMethods.class);
        // The voice list asks for the robot's version (its model), which the stored robot carries.
        RobotDevice robot = StartedApp.standInRobot("Stand-in");
        // Copies the server's model into the stored robot, so the voice list request does not have
        // to ask the robot first.
        robot.setModel(StartedApp.robot.model);
        StartedApp.storeRobots(robot);
        activity = StartedApp.launchStored();
    }

    @After
    public void reset() {
        // The robot and the routes outlive each test, so the failure switches, firmware version
        // and package in use go back to their defaults here.
        FirmwareVoiceRoutes.failing = false;
        StartedApp.robot.fwVer = "3.5.4_004000";
        methods.otaFails = false;
        methods.soundInUse = 1;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Searches the view tree depth first and returns the first SeekBar found, or null. The volume
     * dialog's bar is found this way, without an id.
     */
    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = seekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private FirmwareFragment firmware() throws Exception {
        FirmwareFragment fragment = (FirmwareFragment) StartedApp.select(activity, R.id.nav_firmware);
        // Waits up to 8000 ms for the refresh to end, whether the list loaded or the server
        // failed.
        assertTrue(StartedApp.waitFor(() -> !fragment.refreshLayout.isRefreshing(), 8000));
        return fragment;
    }

    private VoiceFragment voices() throws Exception {
        VoiceFragment fragment = (VoiceFragment) StartedApp.select(activity, R.id.nav_voices);
        assertTrue(StartedApp.waitFor(() -> !fragment.refreshLayout.isRefreshing(), 8000));
        return fragment;
    }

    @Test
    public void firmwareListMarksActiveAndLatestAndUpdatesToAnotherVersion() throws Exception {
        FirmwareFragment fragment = firmware();
        long before = StatusHistoryScheduleTest.sockets();
        ListView list = fragment.getView().findViewById(R.id.list_firmware);
        // The server lists three versions; row 1 is the robot's current fwVer.
        assertEquals(3, list.getCount());
        assertEquals("3.5.4_004000 (active)", list.getItemAtPosition(1));
        // The latest version is drawn in holo blue and the others in opaque white.
        int latest = ((TextView) list.getAdapter().getView(2, null, list)).getCurrentTextColor();
        assertEquals(activity.getResources().getColor(android.R.color.holo_blue_bright), latest);
        assertEquals(0xffffffff, ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor());

        // The active version asks nothing; another one asks first.
        list.performItemClick(null, 1, 0);
        // Tapping the active version opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        list.performItemClick(null, 2, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the chosen version at the end of its message.
        assertTrue(message(ask).endsWith("3.5.7_002008"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String completed = activity.getString(R.string.update_completed);
        // The update runs in the background; up to 10000 ms are allowed for the completion dialog.
        assertTrue(StartedApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && completed.equals(message(ShadowDialog.getLatestDialog())), 10000));
        // The miIO.ota request carries the package's URL and md5 from the server's list.
        JSONObject ota = StartedApp.robot.lastReceived("miIO.ota").getJSONObject("params");
        assertEquals("https://updates.example/firmware/pkg/v11_002008.pkg", ota.getString("app_url"));
        assertEquals("9f8e7d6c5b4a39281706f5e4d3c2b1a0", ota.getString("file_md5"));
        // The robot has applied the update and reports the new version.
        assertEquals("3.5.7_002008", StartedApp.robot.fwVer);
        // Within 2000 ms the sockets opened for the update must be closed again.
        assertTrue(StartedApp.waitFor(() -> StatusHistoryScheduleTest.sockets() <= before, 2000));
    }

    @Test
    public void failedUpdateShowsTheError() throws Exception {
        methods.otaFails = true;
        ListView list = firmware().getView().findViewById(R.id.list_firmware);
        // Row 0 is not the active version, so it asks first and then sends the update that fails.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String error = activity.getString(R.string.update_error);
        assertTrue(StartedApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && error.equals(message(ShadowDialog.getLatestDialog())), 10000));
    }

    @Test
    public void firmwareEmptyViewWhenTheServerFails() throws Exception {
        // With the routes failing, the empty view replaces the list.
        FirmwareVoiceRoutes.failing = true;
        View view = firmware().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.firmware_empty_view).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.list_firmware).getVisibility());
    }

    @Test
    public void firmwareRefreshesCloseTheirSockets() throws Exception {
        FirmwareFragment fragment = firmware();
        // The 500 ms pause after the collection gives those sockets time to close before counting.
        System.gc(); // what the control screen's poll left open goes
        Thread.sleep(500);
        long before = StatusHistoryScheduleTest.sockets();
        for (int i = 0; i < 3; i++) {
            NavMainActivity.currentRobot.setModel(null); // asked from the robot first
            fragment.onRefresh();
            assertTrue(StartedApp.waitFor(() -> !fragment.refreshLayout.isRefreshing(), 8000));
        }
        assertEquals(StartedApp.robot.model, NavMainActivity.currentRobot.getModel());
        // Each of the three refreshes fetched the model, then the same three versions.
        assertEquals(3, ((ListView) fragment.getView().findViewById(R.id.list_firmware)).getCount());
        assertTrue(StartedApp.waitFor(() -> StatusHistoryScheduleTest.sockets() <= before, 2000));
    }

    @Test
    public void voiceListMarksThePackageInUse() throws Exception {
        View view = voices().getView();
        ListView list = view.findViewById(R.id.list_voices);
        assertEquals(3, list.getCount());
        // The buy button opens the payment page of the service.
        view.findViewById(R.id.buy_voices_button).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://service.example/payment/"));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("English", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // With soundInUse at 1, the first row is the package in use and the second offers to be
        // used.
        assertEquals(activity.getString(R.string.voice_pkg_current_use),
                ((CheckedTextView) first.findViewById(R.id.voice_pkg_use_btn)).getText().toString());
        assertEquals(activity.getString(R.string.voice_pkg_use_it),
                ((CheckedTextView) list.getAdapter().getView(1, null, list).findViewById(R.id.voice_pkg_use_btn)).getText().toString());
        // The server's thumbnail where the list gives one, the default picture where it gives none.
        Bitmap server = BitmapFactory.decodeFile(System.getProperty("standin.data") + "/voice_thumb.png");
        assertTrue(StartedApp.waitFor(() -> server.sameAs(thumbnail(list, 1)), 5000));
        assertFalse(server.sameAs(thumbnail(list, 2)));
    }

    private static Bitmap thumbnail(ListView list, int row) {
        // getView without a convertView builds a fresh row, so each call shows the adapter's
        // latest image.
        return ((BitmapDrawable) ((ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    @Test
    public void previewIsFetchedAndPlayed() throws Exception {
        VoicePackageAdapter adapter = voices().adapter;
        // The preview file for sid 3 is deleted so that it must be fetched.
        File preview = new File(activity.getDir("pre_listen_", 0), "preview_3");
        preview.delete();
        // Registers a 300 ms duration with no preparation delay for that file, so
        // ShadowMediaPlayer can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(preview)), new ShadowMediaPlayer.MediaInfo(300, 0));
        ListView list = activity.findViewById(R.id.list_voices);
        list.getAdapter().getView(1, null, list).findViewById(R.id.pre_listen_btn_play).performClick();
        // previewSid is set at the tap; playingSid only once the file has arrived and playback
        // started.
        assertEquals(3, adapter.previewSid);
        assertTrue(StartedApp.waitFor(() -> adapter.playingSid == 3, 5000));
        assertTrue(adapter.player.isPlaying());
        // The fetched preview holds the server's 2444 bytes.
        assertEquals(2444, preview.length());
        // Advancing one second passes the 300 ms duration, which ends playback and resets
        // playingSid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-1, adapter.playingSid);
    }

    @Test
    public void previewOfAPackageGoneFromTheListEnds() throws Exception {
        VoicePackageAdapter adapter = voices().adapter;
        ListView list = activity.findViewById(R.id.list_voices);
        list.getAdapter().getView(1, null, list).findViewById(R.id.pre_listen_btn_play).performClick();
        // A refresh brings a list without that package before its preview arrives.
        adapter.setList(VoiceInfo.parse("[{\"sid\": 1, \"name\": \"English\"}]"));
        // The pending preview is dropped once its sid is gone, so nothing plays.
        assertTrue(StartedApp.waitFor(() -> adapter.previewSid == -1, 5000));
        assertEquals(-1, adapter.playingSid);
    }

    @Test
    public void useItInstallsThePackage() throws Exception {
        VoicePackageAdapter adapter = voices().adapter;
        ListView list = activity.findViewById(R.id.list_voices);
        long before = StatusHistoryScheduleTest.sockets();
        list.getAdapter().getView(2, null, list).findViewById(R.id.voice_pkg_use_btn).performClick();
        // Row 2 holds sid 5, which is marked as installing at the tap, before any reply.
        assertEquals(5, adapter.getInstalling().getSid());
        assertTrue(StartedApp.waitFor(() -> adapter.currentPackage != null && adapter.currentPackage.getSid() == 5, 8000));
        // The success toast starts with the package name.
        assertEquals("Beeps " + activity.getString(R.string.voice_pkg_install_ok), ShadowToast.getTextOfLatestToast());
        JSONObject params = StartedApp.robot.lastReceived("dnld_install_sound").getJSONObject("params");
        // The install request carries the package's URL and md5 from the server's list.
        assertEquals("https://service.example/voice-pkg/files/beeps.pkg", params.getString("url"));
        assertEquals("c1a5298f939e87e8f962a5edfc206918", params.getString("md5"));
        assertNull(adapter.getInstalling());
        // The progress poll goes on without keeping a socket per round.
        Thread.sleep(2000);
        // Fewer than four new sockets over two seconds of polling.
        assertTrue(StatusHistoryScheduleTest.sockets() - before < 4);
    }

    @Test
    public void anInstallThatCannotBeSentEnds() throws Exception {
        // Puts sid 3, the second row, in use, so the first and third rows both offer an install.
        methods.soundInUse = 3;
        VoicePackageAdapter adapter = voices().adapter;
        ListView list = activity.findViewById(R.id.list_voices);
        NavMainActivity.currentRobot = null; // no robot connected
        for (int row : new int[] {0, 2}) { // by sid (preinstalled), then by url
            list.getAdapter().getView(row, null, list).findViewById(R.id.voice_pkg_use_btn).performClick();
            // With no robot, each install ends at once with the failure toast and nothing left
            // installing.
            assertNull(adapter.getInstalling());
            assertEquals(activity.getString(R.string.voice_pkg_install_failed), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void volumeDialogChangesAndTestsTheVolume() throws Exception {
        VoiceFragment fragment = voices();
        // The volume the robot reports is read in the background.
        assertTrue(StartedApp.waitFor(() -> fragment.volume == 90, 3000));
        fragment.getView().findViewById(R.id.change_volume_button).performClick();
        SeekBar bar = seekBar(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The bar shows the volume less 20, so 90 appears as 70 and a bar value of 40 sends 60.
        assertEquals(70, bar.getProgress());
        bar.setProgress(40);
        // Letting go of the bar sends the volume and then plays a test sound.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(StartedApp.waitFor(() -> methods.volume == 60 && StartedApp.robot.lastReceived("test_sound_volume") != null, 3000));
    }

    @Test
    public void voiceEmptyViewWhenTheServerFails() throws Exception {
        FirmwareVoiceRoutes.failing = true;
        View view = voices().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.voices_empty_view).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.list_voices).getVisibility());
        // The volume button is hidden along with the list when the server fails.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.change_volume_button).getVisibility());
    }

    @Test(expected = JSONException.class)
    public void aListWithoutSidsIsRejected() throws Exception {
        // A package without a sid must make parse throw.
        VoiceInfo.parse("[{\"name\": \"English\"}]");
    }

    @Test
    public void adapterClampsProgressAndEndsInstalls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VoiceInfo info = VoiceInfo.parse("[{\"sid\": 3, \"name\": \"Narrator\"}, {\"sid\": 5, \"name\": \"Beeps\"}]");
        // Built directly with a null second argument, so only the adapter's own logic runs.
        VoicePackageAdapter adapter = new VoicePackageAdapter(activity, null, info, LayoutInflater.from(activity));
        adapter.installing = info.findBySid(5);
        // Progress above 100 is drawn as 100, and the use button is hidden while a package
        // installs.
        adapter.progress = 130;
        View row = adapter.getView(1, null, null);
        assertEquals(100, ((ProgressBar) row.findViewById(R.id.voice_pkg_progress_bar)).getProgress());
        assertEquals(View.GONE, row.findViewById(R.id.voice_pkg_use_btn).getVisibility());
        adapter.progress = -5;
        adapter.getView(1, null, null);
        // Drawing the row stores the clamped value, so -5 becomes 0.
        assertEquals(0, adapter.progress);

        // An error ends the install with its own message; state 3 makes the package the one in use.
        adapter.handleResponse(new PacketCodec.DecodedPacket(0, 0, null,
                "{\"result\":[{\"error\":13,\"state\":1,\"sid_in_progress\":5,\"progress\":10}]}".getBytes()));
        // Runs the posted toast so it can be read.
        StartedApp.idle();
        assertEquals(context.getString(R.string.voice_pkg_install_disk_full), ShadowToast.getTextOfLatestToast());
        assertNull(adapter.getInstalling());
        adapter.installing = info.findBySid(3);
        adapter.handleResponse(new PacketCodec.DecodedPacket(0, 0, null,
                "{\"result\":[{\"error\":0,\"state\":3,\"sid_in_progress\":3,\"progress\":100}]}".getBytes()));
        StartedApp.idle();
        // The same VoiceInfo object becomes the current package, not a copy.
        assertSame(info.findBySid(3), adapter.currentPackage);
        assertNull(adapter.getInstalling());
    }
}
