/*
 * Reads a robot's consumable wear and cleaning totals and shows them, and lets the user reset one
 * consumable's counter. loadStatus turns on the pull-to-refresh spinner and starts a worker
 * thread. Over one UDP socket, the worker asks for consumables and then for the clean summary,
 * decodes each reply with the robot's token, and posts every view change to the main looper.
 * Pull-to-refresh and each confirmed reset call reload, which runs loadStatus again on the static
 * rootView. The worker queues the spinner-stop post last, after its own view posts.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.lzyzsd.circleprogress.ArcProgress;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import java.net.DatagramSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the attached context only when it implements StatusCallbacks, an interface that
     * declares no methods.
     */
    public StatusCallbacks callbacks;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Static, so every instance of this class shares it, and reload uses the view most recently
     * inflated by any of them.
     */
    public static View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other context leaves callbacks null rather than failing the attach.
        if (context instanceof StatusCallbacks) {
            callbacks = (StatusCallbacks) context;
        }
    }

    @Override
    public void onRefresh() {
        // The swipe gesture goes through reload, so it follows the same loading path and spinner
        // handling as the first load.
        reload();
    }

    public interface StatusCallbacks {
    }

    // Parses the entry as a number, capped at Integer.MAX_VALUE
    public final int getClampedInt(JSONArray r, int i) throws JSONException {
        // Worked: "5400" returns 5400, while "3000000000" parses as a long above 2147483647 and
        // returns 2147483647. getString also accepts a JSON number and returns its text. A
        // non-integer such as "12.5" makes the parse throw NumberFormatException, which
        // loadStatus's outer catch turns into the error view.
        return  Long.valueOf(r.getString(i)) > Integer.MAX_VALUE ? Integer.MAX_VALUE : Integer.valueOf(r.getString(i));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
        DeviceSession robotClient = MainNavHelper.getRobotClient();
        // Records screen /StatusFragment with action Status for the current session. Any exception
        // from the tracking chain is swallowed, so tracking cannot stop the fragment from being
        // created.
        try {
            EventTracker.TrackerBuilder t = EventTracker.track().screen("/StatusFragment");
            t.setAction("Status");
            t.with(robotClient);
        }catch(Exception e){}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stored in the static field before loading starts, so a later reload reaches the same
        // view tree.
        rootView = inflater.inflate(R.layout.fragment_status, container, false);
        refreshLayout = rootView.findViewById(R.id.refreshlayout);
        refreshLayout.setOnRefreshListener(this);
        // The first load starts before onCreateView returns. The worker changes views only through
        // main-looper posts, and these cannot run until this method has returned.
        loadStatus(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the refreshing state when the view is torn down.
        refreshLayout.setRefreshing(false);
    }

    /**
     * v is the root view whose children get updated. Each call starts a new thread with its own
     * socket, so overlapping calls run side by side.
     */
    public void loadStatus(View v) {
// this makes the loading spinner for pull to refresh spin while loading
        refreshLayout.setRefreshing(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the socket after both requests, also when an exception
                // is thrown. Both requests share this socket and its local port.
                try (DatagramSocket locSocket = new DatagramSocket()) {
                    locSocket.setReuseAddress(true);
                    // Request order is fixed: get_consumable first, then get_clean_summary. Each
                    // send is paired with the next receive on this socket.
                    RobotProtocol.sendPacket(locSocket, NavMainActivity.currentRobot.getAddress(),
                            RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "get_consumable", null));
                    // 2000 is passed to receivePacket as its wait limit, and the token's bytes are
                    // the decode key. Any exception from receiving or decoding jumps to the outer
                    // catch, which shows status_error.
                    PacketCodec.DecodedPacket resp = PacketCodec.decode(RobotProtocol.receivePacket(locSocket, 2000), NavMainActivity.currentRobot.getToken().getBytes());
                    // Expects a reply shaped as {"result":[{...}]} and takes the first element as
                    // the object of work times. A different shape throws a JSON or cast exception
                    // into the outer catch.
                    JSONObject status = (JSONObject) ((JSONArray) new JSONObject(new String(resp.payload)).get("result")).get(0);
                    // Gauges are used in the order filter, side brush, main brush. The setMax
                    // calls below read each gauge's maxValue.
                    RoboGauge[] gauges = {new RoboGauge(0, 0, 150),
                            new RoboGauge(1, 0, 200),
                            new RoboGauge(2, 0, 300)};
                    // The worker posts this update and moves straight on to the summary request.
                    // Consumable and summary views are therefore updated by two separate posts,
                    // with consumables queued first.
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // getInt throws if a key is missing, which sends control
                                        // to the inner catch below.
                                        gauges[0].setWorkTime(status.getInt("filter_work_time"));
                                        gauges[1].setWorkTime(status.getInt("side_brush_work_time"));
                                        gauges[2].setWorkTime(status.getInt("main_brush_work_time"));

                                        ((ArcProgress) v.findViewById(R.id.arcProgress5)).setMax(gauges[0].maxValue);
                                        ((ArcProgress) v.findViewById(R.id.arcProgress5)).setProgress(gauges[0].getProgress());
                                        ((ArcProgress) v.findViewById(R.id.arcProgress3)).setMax(gauges[1].maxValue);
                                        ((ArcProgress) v.findViewById(R.id.arcProgress3)).setProgress(gauges[1].getProgress());
                                        ((ArcProgress) v.findViewById(R.id.arcProgress2)).setMax(gauges[2].maxValue);
                                        ((ArcProgress) v.findViewById(R.id.arcProgress2)).setProgress(gauges[2].getProgress());
                                        // Main brush is arcProgress2, side brush arcProgress3 and
                                        // filter arcProgress5. Listeners are attached only after a
                                        // successful consumable read, and each load replaces the
                                        // previous listener on the same view.
                                        v.findViewById(R.id.arcProgress2).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Inside onClick, v is the tapped gauge, not the
                                                // root view it shadows.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle("Reset");
                                                builder.setMessage(getString(R.string.confirm_reset_mainbrush));
                                                // Cancelable, so pressing back or tapping outside
                                                // closes the dialog without sending anything.
                                                builder.setCancelable(true);

                                                builder.setPositiveButton(
                                                        "OK",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                try {
                                                                    // Each confirmed reset opens its own socket,
                                                                    // separate from the one the load uses.
                                                                    DatagramSocket locSocket = new DatagramSocket();
                                                                    locSocket.setReuseAddress(true);
                                                                    JSONArray a = new JSONArray();
                                                                    // The params array holds one consumable key, here
                                                                    // ["main_brush_work_time"], the same key the load
                                                                    // reads the work time from.
                                                                    a.put("main_brush_work_time");
                                                                    RobotProtocol.sendPacketAsync(locSocket, NavMainActivity.currentRobot.getAddress(),
                                                                            RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "reset_consumable", a));
                                                                    // A fresh load starts right after the reset packet
                                                                    // is handed to RobotProtocol, so the gauge shows
                                                                    // whatever the robot reports to that next request.
                                                                    reload();
                                                                } catch (Exception e) {
                                                                    // A failure is only logged. The dialog has already
                                                                    // closed and no error view is shown.
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });

                                                // A null listener means Cancel just dismisses the
                                                // dialog.
                                                builder.setNegativeButton(
                                                        "Cancel",
                                                        null);

                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        });
                                        // Same confirm-and-reset flow as the main brush, differing
                                        // only in the message string and the key sent.
                                        v.findViewById(R.id.arcProgress3).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle("Reset");
                                                builder.setMessage(getString(R.string.confirm_reset_side_brush));
                                                builder.setCancelable(true);

                                                builder.setPositiveButton(
                                                        "OK",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                try {
                                                                    DatagramSocket locSocket = new DatagramSocket();
                                                                    locSocket.setReuseAddress(true);
                                                                    JSONArray a = new JSONArray();
                                                                    // The key matches the one read into gauges[1].
                                                                    a.put("side_brush_work_time");
                                                                    RobotProtocol.sendPacketAsync(locSocket, NavMainActivity.currentRobot.getAddress(),
                                                                            RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "reset_consumable", a));
                                                                    reload();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });

                                                builder.setNegativeButton(
                                                        "Cancel",
                                                        null);

                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        });
                                        // Filter gauge: same flow, with its own message string and
                                        // key.
                                        v.findViewById(R.id.arcProgress5).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle("Reset");
                                                builder.setMessage(getString(R.string.confirm_reset_filter));
                                                builder.setCancelable(true);

                                                builder.setPositiveButton(
                                                        "OK",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                try {
                                                                    DatagramSocket locSocket = new DatagramSocket();
                                                                    locSocket.setReuseAddress(true);
                                                                    JSONArray a = new JSONArray();
                                                                    // The key matches the one read into gauges[0].
                                                                    a.put("filter_work_time");
                                                                    RobotProtocol.sendPacketAsync(locSocket, NavMainActivity.currentRobot.getAddress(),
                                                                            RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "reset_consumable", a));
                                                                    reload();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });

                                                builder.setNegativeButton(
                                                        "Cancel",
                                                        null);

                                                AlertDialog alert = builder.create();
                                                alert.show();

                                            }
                                        });
                                    } catch (Exception e) {
                                        // This is queued behind whatever is already on the main
                                        // looper. A summary update posted later can make these
                                        // views visible again and hide status_error.
                                        new Handler(Looper.getMainLooper()).post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        v.findViewById(R.id.textView6).setVisibility(View.INVISIBLE);
                                                        v.findViewById(R.id.textView8).setVisibility(View.INVISIBLE);
                                                        v.findViewById(R.id.textView10).setVisibility(View.INVISIBLE);
                                                        v.findViewById(R.id.textView5).setVisibility(View.INVISIBLE);
                                                        v.findViewById(R.id.textView7).setVisibility(View.INVISIBLE);
                                                        v.findViewById(R.id.textView9).setVisibility(View.INVISIBLE);
                                                        v.findViewById(R.id.arcProgress2).setVisibility(View.INVISIBLE);
                                                        v.findViewById(R.id.arcProgress5).setVisibility(View.INVISIBLE);
                                                        v.findViewById(R.id.arcProgress3).setVisibility(View.INVISIBLE);
                                                        v.findViewById(R.id.status_error).setVisibility(View.VISIBLE);
                                                    }
                                                });
                                    }
                                }
                            });
                    RobotProtocol.sendPacket(locSocket, NavMainActivity.currentRobot.getAddress(),
                            RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "get_clean_summary", null));
                    // Reuses the socket and the resp variable. This reply is parsed as JSON again,
                    // on its own.
                    resp = PacketCodec.decode(RobotProtocol.receivePacket(locSocket, 2000), NavMainActivity.currentRobot.getToken().getBytes());
                    // The result array must hold at least three numeric entries: time, area and
                    // count, in that order.
                    JSONArray r = (JSONArray) new JSONObject(new String(resp.payload)).get("result");
                    // Entry 0 is the time in seconds, clamped. For example, 3600 stays 3600.
                    int seconds = getClampedInt(r, 0);
                    // Long division by 1,000,000 drops the remainder, so 2,500,000 becomes an area
                    // of 2.
                    int area = (int) (Long.valueOf(r.getString(1)) / 1000000l);
                    int count = getClampedInt(r, 2);
                    // CleanSummary formats the texts shown. s is effectively final, so the posted
                    // runnable can capture it.
                    CleanSummary s = new CleanSummary(seconds, area, count);
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Fills the three value views, then shows every stat view and
                                    // hides status_error. This also undoes an error state left by
                                    // an earlier load. Any exception here is swallowed and leaves
                                    // the views as they were.
                                    try {
                                        ((TextView) v.findViewById(R.id.textView6)).setText(s.getAreaValue() + "m²");
                                        ((TextView) v.findViewById(R.id.textView8)).setText(s.getTimeText());
                                        ((TextView) v.findViewById(R.id.textView10)).setText(s.getCountText());

                                        v.findViewById(R.id.textView6).setVisibility(View.VISIBLE);
                                        v.findViewById(R.id.textView8).setVisibility(View.VISIBLE);
                                        v.findViewById(R.id.textView10).setVisibility(View.VISIBLE);
                                        v.findViewById(R.id.textView5).setVisibility(View.VISIBLE);
                                        v.findViewById(R.id.textView7).setVisibility(View.VISIBLE);
                                        v.findViewById(R.id.textView9).setVisibility(View.VISIBLE);
                                        v.findViewById(R.id.arcProgress2).setVisibility(View.VISIBLE);
                                        v.findViewById(R.id.arcProgress5).setVisibility(View.VISIBLE);
                                        v.findViewById(R.id.arcProgress3).setVisibility(View.VISIBLE);
                                        v.findViewById(R.id.status_error).setVisibility(View.INVISIBLE);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                } catch (Exception e) {
                    // Reached on any exception in the worker. If the consumable post was already
                    // queued, this post runs after it and hides what it showed.
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Labels (textView5, 7, 9) and gauges are hidden along with
                                    // the values, leaving status_error as the only visible part.
                                    v.findViewById(R.id.textView6).setVisibility(View.INVISIBLE);
                                    v.findViewById(R.id.textView8).setVisibility(View.INVISIBLE);
                                    v.findViewById(R.id.textView10).setVisibility(View.INVISIBLE);
                                    v.findViewById(R.id.textView5).setVisibility(View.INVISIBLE);
                                    v.findViewById(R.id.textView7).setVisibility(View.INVISIBLE);
                                    v.findViewById(R.id.textView9).setVisibility(View.INVISIBLE);
                                    v.findViewById(R.id.arcProgress2).setVisibility(View.INVISIBLE);
                                    v.findViewById(R.id.arcProgress5).setVisibility(View.INVISIBLE);
                                    v.findViewById(R.id.arcProgress3).setVisibility(View.INVISIBLE);
                                    v.findViewById(R.id.status_error).setVisibility(View.VISIBLE);
                                }
                            });
                }
                // this runs on the UI thread after loading has finished, stops the spinner
                new Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Posted whether the worker succeeded or caught an exception, so
                                // the spinner stops either way.
                                refreshLayout.setRefreshing(false);
                            }
                        });
            }
        }).start();
    }

    /**
     * Uses the static rootView rather than a parameter, so onRefresh and the reset dialogs need no
     * view reference of their own.
     */
    public void reload() {
        loadStatus(rootView);
    }

}
