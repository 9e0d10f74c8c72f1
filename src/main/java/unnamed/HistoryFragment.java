/*
 * Shows the robot's cleaning history in a pull-to-refresh list, and opens a map view for a tapped
 * entry. Loading starts in onCreateView and again on each swipe. loadItems turns the spinner on
 * and starts a HistoryLoader thread, which calls loadHistory to query the robot over UDP and fill
 * the shared items list. The loader then posts runnables to the main thread that attach an adapter
 * and stop the spinner. loadHistory also posts its own visibility changes for the empty and failed
 * placeholder views. Tapping a row replaces the content frame with a MapFragment that carries the
 * record's map id, after a one-time experimental warning.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import java.net.DatagramSocket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set only when the hosting context implements HistoryCallbacks; otherwise it keeps its
     * previous value, which is null on a fresh instance.
     */
    public HistoryCallbacks listener;

    public SwipeRefreshLayout swipeRefreshLayout;
    public View rootView;
    public ListView listView;
    /**
     * A single list, shared by reference with every HistoryLoader and adapter; loadHistory clears
     * and refills this same object on a worker thread at each refresh.
     */
    public final ArrayList<HistoryItem> items = new ArrayList<>();

    public HistoryFragment() {}

    /**
     * Static accessor that the refresh runnables use to reach the layout through a loader's
     * fragment reference.
     */
    public static SwipeRefreshLayout getSwipeRefreshLayout(HistoryFragment fragment) {
        return fragment.swipeRefreshLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HistoryCallbacks) {
            this.listener = (HistoryCallbacks) context;
        }
    }

    @Override
    public void onRefresh() {
        // Depends on rootView and listView having been stored by onCreateView.
        loadItems(items, rootView, listView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceSession session = MainNavHelper.getRobotClient();

        // Screen-tracking failures are caught and ignored, so they cannot stop the fragment from
        // being created.
        try{
            EventTracker.TrackerBuilder builder = EventTracker.track()
                    .screen("/HistoryFragment");
            builder.title("History");
            builder.with(session);
        }catch(Exception ex){

        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        ListView listView = view.findViewById(R.id.list_history);
        rootView = view;
        this.listView = listView;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The "mc" flag records that the user accepted the experimental warning. It
                // defaults to false, so the dialog appears on every tap until Yes is pressed once.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                boolean mc = prefs.getBoolean("mc", false);
                if (!mc){
                    // Warn once before opening the experimental map view
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle(getString(R.string.warning));
                    alert.setMessage(getString(R.string.experimental_warning));
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor edit = prefs.edit();
                            // commit writes synchronously, so the flag is stored before navigation
                            // starts.
                            edit.putBoolean("mc", true);
                            edit.commit();
                            try{
                                // The adapter item at the tapped position must be a HistoryItem;
                                // its map id is passed on under the "staticmapurl" key as a long.
                                HistoryItem item = (HistoryItem) parent.getItemAtPosition(position);
                                long staticMapUrl = item.getMapId();
                                Fragment fragment = null;
                                try {
                                    fragment = MapFragment.class.newInstance();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Bundle bundle = new Bundle();
                                bundle.putLong("staticmapurl", staticMapUrl);
                                fragment.setArguments(bundle);
                                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                // Replacing flContent swaps this fragment out; the transaction is
                                // not added to the back stack.
                                fragmentTransaction.replace(R.id.flContent, fragment);
                                fragmentTransaction.commit();
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                    // A null listener only dismisses the dialog, which leaves the flag unset, so
                    // the warning shows again on the next tap.
                    alert.setNegativeButton(android.R.string.no, null);
                    alert.show();
                }else{
                    // Same navigation as the Yes branch, taken directly once the warning has been
                    // accepted.
                    try{
                        HistoryItem item = (HistoryItem) parent.getItemAtPosition(position);
                        long staticMapUrl = item.getMapId();
                        Fragment fragment = null;
                        try {
                            fragment = MapFragment.class.newInstance();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Bundle bundle = new Bundle();
                        bundle.putLong("staticmapurl", staticMapUrl);
                        fragment.setArguments(bundle);
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.flContent, fragment);
                        fragmentTransaction.commit();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        });

        // The layout must be assigned before loadItems below, because loadItems calls
        // setRefreshing on it.
        swipeRefreshLayout = view.findViewById(R.id.refreshlayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        loadItems(items, view, listView);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Runs on the HistoryLoader worker thread and blocks on network I/O. Returns true when every
     * request was sent and parsed, or false on any exception, after posting the matching
     * placeholder visibility to the main thread.
     */
    public boolean loadHistory(ArrayList<HistoryItem> items) {
        // One socket, closed by try-with-resources, carries the summary request and then every
        // per-record request in sequence.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setReuseAddress(true);
            byte[] request = RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "get_clean_summary", null);
            RobotProtocol.sendPacket(socket, NavMainActivity.currentRobot.getAddress(), request);
            // Each reply is awaited with 2000 passed as the wait, then decoded with the current
            // robot's token bytes and parsed as JSON.
            byte[] data = RobotProtocol.receivePacket(socket, 2000);
            PacketCodec.DecodedPacket decoded = PacketCodec.decode(data, NavMainActivity.currentRobot.getToken().getBytes());
            JSONObject res = new JSONObject(new String(decoded.payload));
            JSONArray result = res.getJSONArray("result");
            int overall = result.getInt(2);
            // Element 3 of the summary result is a string that contains a JSON array of record
            // ids, so it is parsed a second time.
            JSONArray clean_ids = new JSONArray(result.getString(3));
            // The list is cleared only after the summary has parsed, so a failed summary keeps the
            // previous items. A failure inside the record loop leaves whatever records were
            // gathered so far.
            items.clear();
            for (int x = 0; x < clean_ids.length(); x ++){
                long current_id = clean_ids.getLong(x);
                JSONArray current_id_array = new JSONArray();
                current_id_array.put(current_id);
                // Each id is sent as a one-element params array, e.g. [id], and its reply is
                // awaited before the next id is requested.
                byte[] request2 = RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "get_clean_record", current_id_array);
                RobotProtocol.sendPacket(socket, NavMainActivity.currentRobot.getAddress(), request2);
                byte[] data2 = RobotProtocol.receivePacket(socket, 2000);
                PacketCodec.DecodedPacket decoded2 = PacketCodec.decode(data2, NavMainActivity.currentRobot.getToken().getBytes());
                JSONObject res2 = new JSONObject(new String(decoded2.payload));
                JSONArray result2 = res2.getJSONArray("result");
                // One record reply can hold several records; each becomes a HistoryItem built from
                // fields 0, 2, 3, 4 and 5, with field 1 skipped.
                for (int y = 0; y < result2.length(); y++){
                    JSONArray current_record = result2.getJSONArray(y);
                    HistoryItem item = new HistoryItem(current_record.getInt(0), current_record.getInt(2), current_record.getLong(3), current_record.getInt(4), current_record.getInt(5));
                    items.add(item);
                }
            }

            // View changes must run on the main thread. getView() may be null there if the view is
            // gone, and the empty catch absorbs the resulting exception.
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                @Override
                public void run(){
                    try{
                        // With at least one item the empty placeholder is hidden, and with zero
                        // items it is shown; the failed placeholder is hidden in both cases.
                        if (items.size() > 0){
                            getView().findViewById(R.id.history_empty_view).setVisibility(View.INVISIBLE);
                        }else {
                            getView().findViewById(R.id.history_empty_view).setVisibility(View.VISIBLE);
                        }
                        getView().findViewById(R.id.history_failed_view).setVisibility(View.INVISIBLE);
                    }catch(Exception ex) {}
                }
            });

            return true;
        } catch (Exception e) {
            // On any failure the empty placeholder is hidden and the failed one is shown, so only
            // one message is visible.
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                @Override
                public void run(){
                    try {
                        getView().findViewById(R.id.history_empty_view).setVisibility(View.INVISIBLE);
                        getView().findViewById(R.id.history_failed_view).setVisibility(View.VISIBLE);
                    } catch (Exception ex) {}
                }
            });
            return false;
        }
    }

    /**
     * Called on the main thread. The spinner is turned on here and turned off by runnables the
     * loader posts back. Each call starts a new thread, so overlapping refreshes can run at the
     * same time on the same items list.
     */
    public final void loadItems(final ArrayList<HistoryItem> items, final View view, final ListView listView) {
        swipeRefreshLayout.setRefreshing(true);
        Thread thread = new Thread(new HistoryLoader(this, items, view, listView));
        thread.start();
    }


    /**
     * Marker interface with no methods; onAttach only checks whether the context implements it.
     */
    public interface HistoryCallbacks {}

}
