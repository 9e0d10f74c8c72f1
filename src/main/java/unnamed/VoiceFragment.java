/*
 * Shows the voice packages a robot can use and lets the user set its sound volume. When the view
 * is built, one background thread fetches the package list over HTTP and asks the robot over UDP
 * which package is in use. It then posts the result to the main thread, which fills the adapter
 * and starts a sync task. A second thread asks the robot for its volume, and swipe-to-refresh
 * repeats the list fetch. The robot, its address and its token come from
 * NavMainActivity.currentRobot, which is read at each request.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.InvalidPropertiesFormatException;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public VoicePackageAdapter adapter = null;

    /**
     * Starts as an empty prepared instance in onCreateView and is replaced on the main thread
     * after each successful list fetch. The adapter and the sync task get that same object.
     */
    public VoiceInfo voiceState = null;
    /**
     * Static, so every instance shares it: each onCreateView overwrites it, and every callback
     * posted from a fetch looks up views in whichever view was created last.
     */
    public static View rootView = null;
    public SwipeRefreshLayout refreshLayout = null;

    public VoiceListener listener = null;

    /**
     * Wraps the per-locale directory made in onCreateView and is handed to each VoiceSyncTask.
     */
    public DownloadCacheDir cache = null;

    /**
     * Last known robot volume. It is 0 until the volume query thread stores a reply, and each
     * slider release sets it again.
     */
    public int volume;

    public interface VoiceListener {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The instanceof check keeps a host that does not implement the interface from causing a
        // ClassCastException, so listener stays null there.
        if (context instanceof VoiceListener) {
            listener = (VoiceListener) context;


        }
    }

    @Override
    public void onRefresh() {
        refreshVoices();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceSession pc = MainNavHelper.getRobotClient();
        // Screen tracking is best effort: any exception from building the event is dropped, so
        // creation continues.
        try {
            EventTracker.TrackerBuilder event = EventTracker.track().screen("/VoiceFragment");
            event.title("Voice");
            event.with(pc);
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Mode 0 is Context.MODE_PRIVATE, and getDir creates the directory if needed. The name
        // depends on the device locale, so Traditional Chinese and plain English each get a folder
        // separate from the default one.
        File vp_folder = getContext().getDir(getVoicePackageName(getContext()), 0);
        cache = new DownloadCacheDir(vp_folder);

        rootView = inflater.inflate(R.layout.fragment_voices, container, false);
        refreshLayout = rootView.findViewById(R.id.refreshlayout);
        refreshLayout.setOnRefreshListener(this);
        // The spinner stays on until fetchVoiceList posts its success or failure callback, and
        // each of those turns it off.
        refreshLayout.setRefreshing(true);

        final ListView voice_list = rootView.findViewById(R.id.list_voices);
        // An empty prepared VoiceInfo lets the list bind before any data arrives. fetchVoiceList
        // later swaps in the parsed one through setList.
        voiceState = new VoiceInfo();
        voiceState.prepare();
        adapter = new VoicePackageAdapter(getActivity(), null, voiceState, inflater);
        voice_list.setAdapter(adapter);

        rootView.findViewById(R.id.buy_voices_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure, including a null currentRobot, is swallowed, so the click then does
                // nothing.
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://service.example/payment/index.php?" +
                            "l=" + Locale.getDefault().getLanguage() +
                            "&ID=" + NavMainActivity.currentRobot.getDeviceId() +
                            "&v=" + NavMainActivity.currentRobot.getVersion()));
                    startActivity(intent);
                }catch (Exception e) {}
            }
        });

        rootView.findViewById(R.id.change_volume_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showVolumeDialog();
                }catch (Exception e) {}
            }
        });

        // Network calls run on their own threads, because Android throws
        // NetworkOnMainThreadException for them on the main thread. The list fetch and the volume
        // query below run at the same time and do not wait on each other.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchVoiceList();
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket sock = new DatagramSocket()) {
                    sock.setReuseAddress(true);

                    byte[] reply_packet;


                        byte[] request = RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "get_sound_volume", null);

                        RobotProtocol.sendPacket(sock, NavMainActivity.currentRobot.getAddress(), request);

                        // Waits up to 2000 for one reply on the same socket the request left from.
                        reply_packet = RobotProtocol.receivePacket(sock, 2000);




                    // The reply is decoded with the robot's token bytes, and its payload is then
                    // read as JSON text.
                    PacketCodec.DecodedPacket decoded_result = PacketCodec.decode(reply_packet, NavMainActivity.currentRobot.getToken().getBytes());
                    String json_decoded_res = new String(decoded_result.payload);
                    JSONObject result_object = new JSONObject(json_decoded_res);

                    JSONArray result = result_object.getJSONArray("result");

                    // The first element of "result" becomes the volume. If any step above throws,
                    // volume keeps its old value.
                    volume = result.getInt(0);
                }catch (Exception e) {

                }
            }
        }).start();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static downloader and the adapter's poll thread are interrupted so they stop once
        // the view is gone. Each is checked for null because either may never have started.
        if(VoicePackageAdapter.downloader != null)
            VoicePackageAdapter.downloader.interrupt();
        if(adapter.pollThread != null)
            adapter.pollThread.interrupt();
    }



    /**
     * Builds a dialog around a SeekBar preset from volume. A change is sent only when the user
     * lifts a finger, not while dragging, because onProgressChanged does nothing.
     */
    public void showVolumeDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        final SeekBar sb = new SeekBar(getContext());
        // The seek bar covers 0..80, which maps to a robot volume of 20..100
        sb.setMax(80);

        // Example: a volume of 0, as before any reply, becomes 20 and the slider starts at 0. A
        // volume of 65 starts the slider at 45.
        if(volume - 20 < 0)
            volume = 20;

        sb.setProgress(volume - 20);

        alertBuilder.setTitle(getString(R.string.volume));
        alertBuilder.setView(sb);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {

                    // Each release opens a new socket, and the sending thread closes it after both
                    // packets.
                    final DatagramSocket sock = new DatagramSocket();
                    sock.setReuseAddress(true);

                    JSONArray volume_params = new JSONArray();
                    // Example: a slider progress of 35 sends [55].
                    volume_params.put(sb.getProgress() + 20);

                    final byte[] change_volume_packet = RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "change_sound_volume", volume_params);

                    // The test request goes after the change, so the robot plays a sample at the
                    // new level. Both go from one thread, which then closes the socket.
                    final byte[] test_volume_packet = RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "test_sound_volume", new JSONArray());

                    new Thread(new Runnable() {
                        public void run() {
                            try (DatagramSocket s = sock) {
                                RobotProtocol.sendPacket(s, NavMainActivity.currentRobot.getAddress(), change_volume_packet);
                                RobotProtocol.sendPacket(s, NavMainActivity.currentRobot.getAddress(), test_volume_packet);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    // Updated once both requests are made and handed to the sending thread, so
                    // reopening the dialog starts from the last level sent.
                    volume = sb.getProgress() +20;
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // OK only closes the dialog, because the last level was already sent on release.
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertBuilder.create();
        alertBuilder.show();
    }

    public void refreshVoices() {
        // Turned on here because a direct call, unlike a pull by the user, does not show the
        // spinner by itself.
        refreshLayout.setRefreshing(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchVoiceList();
            }
        }).start();
    }

    /**
     * Blocking: it does HTTP and UDP work, so callers run it on a background thread. Every network
     * step finishes before any view is touched, and views are updated only in runnables posted to
     * the main looper.
     */
    public void fetchVoiceList() {
        HttpURLConnection urlConnection = null;
        DatagramSocket sock = null;
        try {

            // A missing version throws here, so the failure branch shows the empty view instead of
            // requesting a list for an unknown version.
            if(NavMainActivity.currentRobot.getVersion() == null) {
                throw new InvalidPropertiesFormatException("Robot Version is null");
            }

            urlConnection = (HttpURLConnection) new URL("https://service.example/voice-pkg/list.php?" +
                    "l=" + Locale.getDefault().getLanguage() +
                    "&d=" + NavMainActivity.currentRobot.getDeviceId() +
                    "&v=" + NavMainActivity.currentRobot.getVersion()).openConnection();
            // Connect and read each time out after 2000 ms, so an unresponsive server ends the
            // fetch instead of holding the thread.
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(2000);

            // getResponseCode sends the request. getInputStream then throws for an error status
            // such as 404, which lands in the catch below.
            urlConnection.getResponseCode();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // An empty body makes Scanner.next throw NoSuchElementException, which also ends in
            // the failure branch.
            final String response = readStream(in);

            sock = new DatagramSocket();
            sock.setReuseAddress(true);




            byte[] request = RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "get_current_sound", null);

            RobotProtocol.sendPacket(sock, NavMainActivity.currentRobot.getAddress(), request);

            byte[] reply_packet = RobotProtocol.receivePacket(sock, 2000);



            // Decoded here on the worker thread, and its JSON is parsed later on the main thread.
            PacketCodec.DecodedPacket decoded_result = PacketCodec.decode(reply_packet, NavMainActivity.currentRobot.getToken().getBytes());

            // The runnable uses only response and decoded_result, so the finally block may close
            // the connection and socket before it runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        voiceState = VoiceInfo.parse(response);
                        voiceState.prepare();
                        adapter.setList(voiceState);

                        // The sync task gets the fresh state and the cache and runs on its own
                        // thread, so the main thread is not blocked.
                        new Thread(new VoiceSyncTask(getContext(), null, cache, voiceState, adapter)).start();

                        // Bad or missing sid JSON only clears the package in use. The list is still
                        // shown.
                        try {
                            String json_decoded_res = new String(decoded_result.payload);
                            JSONObject result_object = new JSONObject(json_decoded_res);

                            JSONArray result = result_object.getJSONArray("result");
                            // From here on, response names this JSON object, which shadows the
                            // HTTP body string used above.
                            JSONObject response = result.getJSONObject(0);

                            int sid = response.getInt("sid_in_use");
                            int sid_in_progress = response.getInt("sid_in_progress");
                            // Only JSONException is caught around these lines. Any other exception
                            // from selectCurrentPackage falls to the outer catch and shows the
                            // empty view.
                            adapter.selectCurrentPackage(sid);

                            try {
                                // A positive sid_in_progress marks that package as installing.
                                // Zero or a negative value ends any install display through
                                // finishInstall(false).
                                if (sid_in_progress > 0)
                                    adapter.selectInstallingPackage(sid_in_progress);
                                else
                                    adapter.finishInstall(false);
                            } catch (Exception e3) {

                            }

                        } catch (JSONException e) {
                            adapter.clearCurrentPackage();
                        }
                        adapter.notifyDataSetChanged();


                        rootView.findViewById(R.id.voices_empty_view).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.list_voices).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.buy_voices_button).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.change_volume_button).setVisibility(View.VISIBLE);

                        refreshLayout.setRefreshing(false);
                    } catch (Exception e) {
                        // Any failure while building the list, such as a parse error in the
                        // response, switches to the empty view.
                        refreshLayout.setRefreshing(false);
                        rootView.findViewById(R.id.voices_empty_view).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.list_voices).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.buy_voices_button).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.change_volume_button).setVisibility(View.INVISIBLE);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();

            // A failure before posting, from the version check, HTTP, UDP or decoding, shows the
            // same empty view on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        rootView.findViewById(R.id.voices_empty_view).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.list_voices).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.buy_voices_button).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.change_volume_button).setVisibility(View.INVISIBLE);

                        refreshLayout.setRefreshing(false);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            });
        } finally {
            // Runs on both paths, so the connection and the socket are released when a step throws.
            if (urlConnection != null)
                urlConnection.disconnect();
            if (sock != null)
                sock.close();
        }
    }


    public static String getVoicePackageName(Context context) {
        // Examples: Locale.TRADITIONAL_CHINESE gives "voice_pkg.zh_TW", Locale.ENGLISH gives
        // "voice_pkg.en", and any other locale gives "voice_pkg".
        String sfx = getLanguageSuffix(context.getResources().getConfiguration().locale);
        return "voice_pkg" + (sfx == null ? "" : "." + sfx);
    }

    public static String getLanguageSuffix(Locale li) {
        // Locale.equals compares every field, so en_US does not match Locale.ENGLISH and falls to
        // the last branch. Simplified Chinese and all unlisted locales share the null result.
        if(Locale.SIMPLIFIED_CHINESE.equals(li)) {
            return null;
        } else if(Locale.TRADITIONAL_CHINESE.equals(li)) {
            return "zh_TW";
        } else if(Locale.ENGLISH.equals(li)) {
            return "en";
        } else {
            return null;
        }
    }

    public static String readStream(InputStream is) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        return new Scanner(is).useDelimiter("\\A").next();
    }
}
