/*
 * Asks the current robot for miIO.info over UDP on a background thread, then posts the answer to
 * the main thread, where showInfo fills the labels. The reply is decoded with the robot's token,
 * and only its "result" object is kept. Any exception along the way leaves the result null, and
 * showInfo turns a null result into the failure view.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import java.net.DatagramSocket;

import org.json.JSONObject;

/**
 * Shows the robot's Wi-Fi state (network name, signal, access point, IP, mask, gateway) from the
 * network part of its miIO.info answer, or the failure view when it does not answer.
 */
public class WifiStatusFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_wifi_status, container, false);
        // The network call runs off the main thread; the view is returned at once and shows its
        // loading state until the post arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    DatagramSocket sock = new DatagramSocket();
                    sock.setReuseAddress(true);
                    RobotProtocol.sendPacket(sock, NavMainActivity.currentRobot.getAddress(), RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "miIO.info", null));
                    PacketCodec.DecodedPacket resp = PacketCodec.decode(RobotProtocol.receivePacket(sock, 2000), NavMainActivity.currentRobot.getToken().getBytes());
                    sock.close();
                    result = new JSONObject(new String(resp.payload)).getJSONObject("result");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into a final local so that the posted Runnable can capture it.
                final JSONObject info = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showInfo(rootView, info);
                    }
                });
            }
        }).start();
        return rootView;
    }

    /**
     * A null or incomplete answer shows the failure view.
     */
    public void showInfo(View v, JSONObject info) {
        // The loading view is hidden first, on success and on failure alike.
        v.findViewById(R.id.wifi_loading).setVisibility(View.GONE);
        try {
            // On a null info this throws NullPointerException, which the catch handles like a
            // missing key, so a failed query and an incomplete answer end in the same view.
            JSONObject ap = info.getJSONObject("ap");
            // Of the fields read next, ssid, rssi and localIp are required and throw when missing,
            // while bssid, mask and gw show empty text instead.
            JSONObject netif = info.getJSONObject("netif");
            ((TextView) v.findViewById(R.id.wifi_ssid)).setText(ap.getString("ssid"));
            ((TextView) v.findViewById(R.id.wifi_signal)).setText(ap.getInt("rssi") + " dBm");
            ((TextView) v.findViewById(R.id.wifi_bssid)).setText(ap.optString("bssid"));
            ((TextView) v.findViewById(R.id.wifi_ip)).setText(netif.getString("localIp"));
            ((TextView) v.findViewById(R.id.wifi_mask)).setText(netif.optString("mask"));
            ((TextView) v.findViewById(R.id.wifi_gateway)).setText(netif.optString("gw"));
            v.findViewById(R.id.wifi_values).setVisibility(View.VISIBLE);
            v.findViewById(R.id.wifi_error).setVisibility(View.GONE);
        } catch (Exception e) {
            v.findViewById(R.id.wifi_values).setVisibility(View.GONE);
            v.findViewById(R.id.wifi_error).setVisibility(View.VISIBLE);
        }
    }
}
