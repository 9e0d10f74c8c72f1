/*
 * Builds miio JSON requests, encrypts them with PacketCodec, exchanges them with a robot over UDP
 * and converts the numbers in its answers. encodeRequest calls createPacket, which calls
 * buildRequest. buildRequest finds the robot in NavMainActivity.robots by device id and takes its
 * next request id. PacketCodec.encode then encrypts the request with the token's hex digits and
 * stamps the header with the current Unix seconds plus timeOffset. sendPacket or sendPacketAsync
 * sends the packet to port 54321. receivePacket strips the 32-byte header and returns the
 * encrypted body, which PacketCodec.decode(body, token) decrypts.
 */
package unnamed;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RobotProtocol {
    /**
     * Has the form of a token, the bytes of 32 hex digits, so PacketCodec can parse it into 16
     * bytes that are all 0xff.
     */
    public static final byte[] FILLER_BYTES = "ffffffffffffffffffffffffffffffff".getBytes();
    /**
     * Added to the current Unix seconds to form the packet sequence number for every request.
     */
    public static int timeOffset = 0;

    /**
     * Example: 87 stays 87, and 120 becomes -1, which MapInfo shows as no value.
     */
    public static int clampBattery(int battery) {
        // Values above 100 become -1; all others pass through unchanged.
        return battery > 100 ? -1 : battery;
    }

    public static int getBattery(JSONObject response) throws JSONException {
        // The value must be a JSON integer, or the cast throws ClassCastException.
        return clampBattery((int) response.get("battery"));
    }

    /**
     * Divides by 1,000,000 and truncates, so any value below 1,000,000 gives 0.
     */
    public static int toSquareMeters(long squareCentimeters) {
        // Example: 25,500,000 gives 25.
        return (int) (squareCentimeters / 1000000);
    }

    public static int getCleanArea(JSONObject response) throws JSONException {
        // The value is read as text and parsed with Long.valueOf, so text that is not a whole
        // number throws NumberFormatException.
        return toSquareMeters(Long.valueOf(response.getString("clean_area")));
    }

    public static int secondsToMinutes(int seconds) {
        // Integer division drops the leftover seconds.
        int minutes = (seconds / 60);
        // Example: 3599 seconds gives 59; anything reaching 1000 minutes gives -1.
        return minutes >= 1000 ? -1 : minutes;
    }

    public static int getCleanTime(JSONObject response) throws JSONException {
        // As in getBattery, the cast needs the JSON value to be an integer.
        return secondsToMinutes((int) response.get("clean_time"));
    }


    /**
     * Builds the body {"id", "method", "params"}. The id comes from the matching robot's counter,
     * so ids rise per robot and not across the whole app.
     */
    public static String buildRequest(String did, String method, JSONArray params) {
        JSONObject json = new JSONObject();
        RobotDevice device = null;
        try {
            // Loops over an array copy of the list. did is the decimal text of a device id and is
            // parsed again for each robot.
            for (RobotDevice robot : NavMainActivity.robots.toArray(new RobotDevice[0])) {
                // If no robot matches did, device stays null and getRequestId throws a
                // NullPointerException, which this catch does not handle.
                if (robot.getDeviceId() == Long.parseLong(did)) {
                    device = robot;
                    break;
                }
            }
            json.put("id", device.getRequestId());
            json.put("method", method);
            json.put("params", params);
        } catch (JSONException e) {

        }
        return json.toString();
    }

    /**
     * Same steps as buildRequest, but params is a JSON object and not an array.
     */
    public static String buildRequestObject(String did, String method, JSONObject params) {
        JSONObject json = new JSONObject();
        RobotDevice device = null;
        try {
            for (RobotDevice robot : NavMainActivity.robots.toArray(new RobotDevice[0])) {
                // Comparing a long with a Long unboxes the Long, so this compares the values as
                // buildRequest does.
                if (robot.getDeviceId() == Long.valueOf(did)) {
                    device = robot;
                    break;
                }
            }
            json.put("id", device.getRequestId());
            json.put("method", method);
            json.put("params", params);
        } catch (JSONException e) {

        }
        return json.toString();
    }

    /**
     * seqNum becomes the header stamp. The device id is sent as decimal text to buildRequest,
     * which uses it to find the robot again.
     */
    public static PacketCodec.DecodedPacket createPacket(long deviceId, int seqNum, byte[] token, String method, JSONArray params) {
        return new PacketCodec.DecodedPacket(deviceId, seqNum, token, buildRequest("" + deviceId, method, params).getBytes());
    }

    public static PacketCodec.DecodedPacket createPacketObject(long deviceId, int seqNum, byte[] token, String method, JSONObject params) {
        return new PacketCodec.DecodedPacket(deviceId, seqNum, token, buildRequestObject("" + deviceId, method, params).getBytes());
    }

    /**
     * Produces [{"seqnum": n}].
     */
    public static JSONArray buildSeqNumArray(int seqNum) {
        try {
            JSONObject jsonSeq = new JSONObject();
            jsonSeq.put("seqnum", seqNum);
            JSONArray arr = new JSONArray();
            arr.put(jsonSeq);
            return arr;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * omega and velocity are rounded to 4 decimals, and repeat is sent under the key "seqnum".
     */
    public static JSONArray buildVelocityParams(double omega, double velocity, int repeat, int duration) {
        JSONObject jsonSeq = new JSONObject();
        JSONArray arr;
        try {
            // Example: an omega of 0.123456 is sent as 0.1235.
            jsonSeq.put("omega", roundTo4(omega));
            jsonSeq.put("velocity", roundTo4(velocity));
            jsonSeq.put("seqnum", repeat);
            jsonSeq.put("duration", duration);
            arr = new JSONArray();
            arr.put(jsonSeq);
            return arr;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeRequest(RobotDevice device, String method, JSONArray params) {
        try {
            long deviceId = device.getDeviceId();
            // Unix seconds cast to int. With timeOffset added, this becomes the packet's stamp.
            int nowSec = (int) (System.currentTimeMillis() / 1000);
            // The token string's bytes are its hex digits, which PacketCodec.encode parses into
            // the 16-byte token.
            return PacketCodec.encode(createPacket(deviceId, nowSec + timeOffset, device
                    .getToken().getBytes(), method, params));
        } catch (Exception e) {
            // Any exception lands here and shows a dialog that cannot be cancelled on
            // NavMainActivity.instance. This includes a NullPointerException when no robot matches
            // the id and a token that is not 32 hex digits.
            final AlertDialog.Builder dialog = new AlertDialog.Builder(NavMainActivity.instance);
            dialog.setTitle(NavMainActivity.instance.getResources().getString(R.string.robot_unavailable_title));
            dialog.setMessage(NavMainActivity.instance.getResources().getString(R.string.robot_unavailable));
            dialog.setCancelable(false);
            dialog.setPositiveButton("OK", null);
            dialog.show();
            // Failure is returned as an empty array, not thrown.
            return "".getBytes();
        }
    }

    /**
     * Same steps and failure dialog as encodeRequest, with object params.
     */
    public static byte[] encodeRequestObject(RobotDevice device, String method, JSONObject params) {
        try {
            long deviceId = device.getDeviceId();
            int nowSec = (int) (System.currentTimeMillis() / 1000);
            return PacketCodec.encode(createPacketObject(deviceId, nowSec + timeOffset, device
                    .getToken().getBytes(), method, params));
        } catch (Exception e) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(NavMainActivity.instance);
            dialog.setTitle(NavMainActivity.instance.getResources().getString(R.string.robot_unavailable_title));
            dialog.setMessage(NavMainActivity.instance.getResources().getString(R.string.robot_unavailable));
            dialog.setCancelable(false);
            dialog.setPositiveButton("OK", null);
            dialog.show();
            return "".getBytes();
        }
    }


    /**
     * Math.round rounds halves toward positive infinity, and dividing by 10000.0 gives back the
     * fraction.
     */
    public static double roundTo4(double value) {

        // Example: 0.123456 gives 0.1235.
        return Math.round(value * 10000) / (double) 10000;

    }

    /**
     * Blocks the caller only for the send itself and waits for no answer.
     */
    public static void sendPacket(DatagramSocket socket, InetAddress host, byte[] data) throws IOException {
        // Every request goes to UDP port 54321.
        DatagramPacket request = new DatagramPacket(data, data.length, host, 54321);
        socket.send(request);
    }

    public static void sendPacketAsync(final DatagramSocket socket, final InetAddress host, final byte[] data) {
        // Each call starts a new thread; send errors are only printed and never reach the caller.
        new Thread(new Runnable() {
            public void run() {
                try {
                    DatagramPacket request = new DatagramPacket(data, data.length, host, 54321);
                    socket.send(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Returns the body, which is still encrypted, so the caller must decrypt it with the robot's
     * token.
     */
    public static byte[] receivePacket(DatagramSocket socket, int timeout) throws IOException {
        // Datagrams longer than 1500 bytes are truncated.
        byte[] buf = new byte[1500];
        DatagramPacket response = new DatagramPacket(buf, buf.length);
        // Throws SocketTimeoutException after timeout ms; a value of 0 waits forever.
        socket.setSoTimeout(timeout);
        socket.receive(response);
        // The first 32 bytes are dropped; a datagram shorter than 32 bytes makes copyOfRange throw
        // IllegalArgumentException.
        return Arrays.copyOfRange(buf, PacketCodec.HEADER_LENGTH, response.getLength());
    }

    /**
     * Fills the caller's buf and returns the sender's IP address as text.
     */
    public static String receiveHost(DatagramSocket socket, byte[] buf, int timeout) throws IOException {
        // A datagram longer than buf is cut to buf's length, so buf needs room for the whole
        // answer.
        DatagramPacket response = new DatagramPacket(buf, buf.length);
        socket.setSoTimeout(timeout);
        socket.receive(response);
        Arrays.copyOfRange(buf, PacketCodec.HEADER_LENGTH, response.getLength());
        // Gives the sender of the received datagram, in text form.
        return response.getAddress().getHostAddress();
    }

    /**
     * Robot state codes as the robot reports them: 0 to 18 without gaps, then 100 and 101.
     */
    public enum RobotState {
        UNKNOWN(0), INITIAL(1), SLEEPING(2), WAITING(3), REMOTE_OLD(4), CLEAN(5), BACK_TO_CHARGE(6), REMOTE_NEW(7), CHARGING(8), CHARGE_ERROR(9),
        PAUSE(10), SPOT_CLEAN(11), MALFUNCTIONING(12), PREPARE_SHUTDOWN(13), UPDATING(14), RUB_TO_DOC(15), GOTO(16), ZONED_CLEAN(17), ROOM_CLEAN(18), FULL_CHARGE(100), DEVICE_OFFLINE(101);

        public int code;

        RobotState(int code) {
            this.code = code;
        }

        /**
         * Linear search; codes 19 to 99 and any other unlisted code throw
         * IllegalArgumentException.
         */
        public static RobotState fromCode(int code) {
            for (RobotState state : RobotState.values()) {
                if (state.getCode() == code)
                    return state;
            }

            throw new IllegalArgumentException();
        }

        public int getCode() {
            return code;
        }
    }


}
