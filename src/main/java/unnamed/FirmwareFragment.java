/*
 * Shows the firmware packages offered for the current robot in a pull-to-refresh list.
 * onCreateView and startRefresh each run loadFirmwareList on a worker thread. That method fills in
 * the robot's model if it is unknown, downloads the firmware list over HTTP, asks the robot for
 * its running version, and builds three parallel arrays of titles, package URLs and MD5 sums. The
 * view update is posted to the main looper, where a fresh adapter replaces the old one and the
 * entry flagged latest is tinted. FirmwareItemClickListener and UpdateTask read these arrays by
 * list position, so the arrays must stay index-aligned.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirmwareFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static so that the runnables posted from the worker thread can reach the inflated view
     * through getRootView; each onCreateView overwrites it.
     */
    public static View rootView;
    public SwipeRefreshLayout refreshLayout;
    public ArrayAdapter<String> adapter;
    /**
     * Parallel arrays: index i in each describes the same list row. They are replaced together
     * only after a fully successful load, and UpdateTask reads the URL and MD5 by clicked
     * position.
     */
    public String[] firmwareVersions  = new String[]{};
    public String[] firmwarePackage  = new String[]{};
    public String[] firmwarePackagemd5  = new String[]{};

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public static View getRootView() {

        return rootView;
    }

    public static SwipeRefreshLayout getRefreshLayout(FirmwareFragment instance) {

        return instance.refreshLayout;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceSession session = MainNavHelper.getRobotClient();
        // Screen tracking is best effort; any exception from the tracker is swallowed so fragment
        // creation goes on.
        try {
            EventTracker.TrackerBuilder screen = EventTracker.track().screen("/FirmwareFragment");
            screen.title("Firmware");
            screen.with(session);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onRefresh() {
        startRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_firmware, container, false);

        refreshLayout = rootView.findViewById(R.id.refreshlayout);
        refreshLayout.setOnRefreshListener(this);

        // The spinner shows at once because the first load starts below; only the runnables that
        // loadFirmwareList posts clear it.
        refreshLayout.setRefreshing(true);

        final ListView lv = rootView.findViewById(R.id.list_firmware);


        // This adapter wraps the initial empty array. A later load reassigns the arrays rather
        // than filling them, so loadFirmwareList builds a new adapter instead of notifying this
        // one.
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, firmwareVersions);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new FirmwareItemClickListener(this));

        new Thread(new Runnable() {
            @Override
            public void run() {
                loadFirmwareList();
            }
        }).start();


        return rootView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();


    }

    public static String readStream(InputStream is) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token. An empty stream makes next() throw NoSuchElementException, which ends in
        // the empty view.
        return new Scanner(is).useDelimiter("\\A").next();
    }

    public void startRefresh() {

        refreshLayout.setRefreshing(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                loadFirmwareList();
            }
        }).start();
    }

    public void loadFirmwareList() {

        HttpURLConnection cn = null;
        // One UDP socket, closed by try-with-resources, serves both robot requests. cn is declared
        // outside the try so that finally can disconnect it.
        try (DatagramSocket sock = new DatagramSocket()) {
            String version = NavMainActivity.currentRobot.getModel();

            // With no known model, the robot is asked for its info first. The model is stored on
            // the robot, written back into the robots list at the current index, and the whole
            // list is saved encrypted to the settings preferences.
            if (version == null) {


                try {
                    sock.setReuseAddress(true);
                    RobotProtocol.sendPacket(sock, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "miIO.info", null));

                    String response2 = new String(PacketCodec.decode(RobotProtocol.receivePacket(sock, 2000), NavMainActivity.currentRobot.getToken().getBytes()).payload);


                    JSONObject json = new JSONObject(response2);
                    JSONObject answer = (JSONObject) json.get("result");
                    NavMainActivity.currentRobot.setModel(answer.getString("model"));
                    NavMainActivity.robots.set(MainNavHelper.robotIndex, NavMainActivity.currentRobot);

                    SharedPreferences settings = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    editor.putString("Robots", CipherUtil.encrypt(new Gson().toJson(NavMainActivity.robots), "CONFIG_ENCRYPTION_KEY"));

                    editor.commit();

                } catch (Exception ex) {
                    // Any failure in the model lookup is rethrown, and the outer catch shows the
                    // empty view, so no list request is made without a model.
                    throw new InvalidPropertiesFormatException("Robot Version is null");

                }

            }


            // The list request is keyed by device id and model. Connecting and reading each time
            // out after 2000 ms.
            cn = (HttpURLConnection) new URL("https://updates.example/firmware/list.php?d=" + NavMainActivity.currentRobot.getDeviceId() + "&f=" + NavMainActivity.currentRobot.getModel()).openConnection();
            cn.setConnectTimeout(2000);
            cn.setReadTimeout(2000);
            cn.getResponseCode();

            InputStream in = new BufferedInputStream(cn.getInputStream());

            String response = readStream(in);


            sock.setReuseAddress(true);
            // The info request is sent again, this time to read the firmware version now running
            // on the robot.
            RobotProtocol.sendPacket(sock, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "miIO.info", null));

            String response2 = new String(PacketCodec.decode(RobotProtocol.receivePacket(sock, 2000), NavMainActivity.currentRobot.getToken().getBytes()).payload);


            JSONObject json = new JSONObject(response2);
            JSONObject answer = (JSONObject) json.get("result");


            ArrayList<String> firmwareList = new ArrayList<String>();
            ArrayList<String> firmwareListPack = new ArrayList<String>();
            ArrayList<String> firmareListmd5 = new ArrayList<String>();

            String latestfw = "";

            // Every element needs fw_title, fw_pkg_url and fw_pkg_md5; a missing key makes
            // getString throw and fails the whole load. A title equal to the robot's fw_ver gets
            // the " (" + active + ")" suffix, which FirmwareItemClickListener checks to skip that
            // row.
            JSONArray jsonarray = new JSONArray(response);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsnobject = jsonarray.getJSONObject(i);


                if (answer.getString("fw_ver").equals(jsnobject.getString("fw_title"))) {
                    firmwareList.add(jsnobject.getString("fw_title") + " (" + getResources().getString(R.string.active) + ")");
                } else {
                    firmwareList.add(jsnobject.getString("fw_title"));
                }

                // optBoolean gives false when the latest key is absent, and the last flagged entry
                // wins. latestfw keeps the displayed label, including any active suffix, because
                // getView compares it with the row text.
                if (jsnobject.optBoolean("latest")) {
                    latestfw = firmwareList.get(firmwareList.size() - 1);
                }
                firmwareListPack.add(jsnobject.getString("fw_pkg_url"));
                firmareListmd5.add(jsnobject.getString("fw_pkg_md5"));
            }

            firmwareVersions = firmwareList.toArray(new String[0]);
            firmwarePackage = firmwareListPack.toArray(new String[0]);
            firmwarePackagemd5 = firmareListmd5.toArray(new String[0]);

            final String latestfwDummy = latestfw;


            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Things to be done on the main thread
                    try {
                        final ListView lv = getRootView().findViewById(R.id.list_firmware);
                        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, firmwareVersions) {

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);

                                ViewGroup.LayoutParams params = view.getLayoutParams();
                                view.setLayoutParams(params);
                                TextView text = (TextView) view;
                                // Both branches set a color because row views are recycled and
                                // would otherwise keep the tint of an earlier row.
                                if (text.getText().equals(latestfwDummy)) {
                                    text.setTextColor(getResources().getColor(android.R.color.holo_blue_bright));
                                } else {
                                    text.setTextColor(Color.parseColor("#ffffffff"));
                                }
                                return view;
                            }
                        };
                        lv.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        // On success the empty view is hidden and the list shown. Any exception in
                        // this runnable shows the opposite state instead.
                        getRootView().findViewById(R.id.firmware_empty_view).setVisibility(View.INVISIBLE);
                        getRootView().findViewById(R.id.list_firmware).setVisibility(View.VISIBLE);
                        getRefreshLayout(FirmwareFragment.this).setRefreshing(false);
                    } catch (Exception ex) {
                        try {
                            getRefreshLayout(FirmwareFragment.this).setRefreshing(false);
                            getRootView().findViewById(R.id.firmware_empty_view).setVisibility(View.VISIBLE);
                            getRootView().findViewById(R.id.list_firmware).setVisibility(View.INVISIBLE);
                        } catch (Exception exx) {


                        }
                    }


                }
            });

        } catch (Exception ex) {

            // Any failure in the model lookup, the HTTP call, the robot reply or JSON parsing
            // lands here. The arrays keep their previous contents and the empty view is shown.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        getRootView().findViewById(R.id.firmware_empty_view).setVisibility(View.VISIBLE);
                        getRootView().findViewById(R.id.list_firmware).setVisibility(View.INVISIBLE);

                        getRefreshLayout(FirmwareFragment.this).setRefreshing(false);
                    } catch (Exception exx) {
                    }
                }
            });

        } finally {
            if (cn != null) {
                cn.disconnect();
            }
        }
    }
}
