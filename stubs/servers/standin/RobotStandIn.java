package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain stand-in for the robot (a device), for runs and tests on this machine. It speaks miio on
 * UDP 127.0.0.1:54321 with its own token and device id: it answers a hello with its id and stamp,
 * decrypts each request, logs it in {@link #received}, and answers from its own state, which the
 * commands change. miIO.info and get_status are answered here, every other method by the area
 * handlers in {@link #handlers}; a method nobody knows gets the error a robot sends.
 */
public class RobotStandIn {
    public static final String TOKEN = "476e6b70343055483230644c53707a12";
    public static final long DEVICE_ID = 52173645L;
    public static final int PORT = 54321;

    /** One area's methods: the JSON result for a method of its own, or null. */
    public interface Methods {
        Object answer(RobotStandIn robot, String method, Object params) throws Exception;

        /** Called once the robot listens: an area may start a server of its own here. */
        default void start(RobotStandIn robot) throws Exception {
        }

        default void stop() {
        }
    }

    // get_status
    public volatile int state = 8;
    public volatile int battery = 100;
    public volatile int fanPower = 60;
    public volatile int errorCode = 0;
    public volatile int msgSeq = 0;
    public volatile int msgVer = 2;
    public volatile int cleanTime = 0;
    public volatile int cleanArea = 0;
    public volatile int inCleaning = 0;
    public volatile int mapPresent = 1;
    // miIO.info
    public volatile String model = "roborock.vacuum.s5";
    public volatile String fwVer = "3.5.4_004000";
    public volatile String ssid = "HomeNet";
    public volatile int rssi = -52;

    /** While false, requests are logged but not answered (a robot that is off). */
    public volatile boolean answering = true;
    /** Every request decrypted, in arrival order. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<Methods> handlers = new ArrayList<Methods>(Arrays.asList(
            new ControlMethods(), new ScheduleMethods(), new FirmwareVoiceMethods(), new MapMethods()));

    private final long startedAt = System.currentTimeMillis();
    private final DatagramSocket socket;
    /** The address it listens on, as the user enters it for the robot. */
    public final InetAddress address;

    private RobotStandIn(String host) throws Exception {
        address = InetAddress.getByName(host);
        socket = new DatagramSocket(null);
        socket.bind(new InetSocketAddress(address, PORT));
        Thread thread = new Thread(this::serve, "robot stand-in");
        thread.setDaemon(true);
        thread.start();
        for (Methods handler : handlers) handler.start(this);
    }

    public static RobotStandIn start(String host) throws Exception {
        return new RobotStandIn(host);
    }

    public void stop() {
        for (Methods handler : handlers) handler.stop();
        socket.close();
    }

    /** The area handler of that class. */
    public <T extends Methods> T handler(Class<T> type) {
        for (Methods handler : handlers) {
            if (type.isInstance(handler)) return type.cast(handler);
        }
        return null;
    }

    /** The last request of that method, or null. */
    public JSONObject lastReceived(String method) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (method.equals(received.get(i).optString("method"))) return received.get(i);
            }
        }
        return null;
    }

    private void serve() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                byte[] answer = answer(data);
                if (answer != null && answering) {
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private byte[] answer(byte[] data) throws Exception {
        if (data.length == 32) {
            return packet(null);
        }
        JSONObject request = new JSONObject(new String(cipher(Cipher.DECRYPT_MODE).doFinal(data, 32, data.length - 32), "UTF-8"));
        received.add(request);
        String method = request.getString("method");
        Object params = request.opt("params");
        Object result = result(method, params);
        JSONObject reply = new JSONObject().put("id", request.get("id"));
        if (result == null) {
            reply.put("error", new JSONObject().put("code", -32601).put("message", "Method not found."));
        } else {
            reply.put("result", result);
        }
        return packet(reply.toString().getBytes("UTF-8"));
    }

    private Object result(String method, Object params) throws Exception {
        if (method.equals("miIO.info")) {
            return new JSONObject().put("model", model).put("fw_ver", fwVer).put("hw_ver", "Linux")
                    .put("ap", new JSONObject().put("ssid", ssid).put("bssid", "02:00:00:00:00:01").put("rssi", rssi))
                    .put("netif", new JSONObject().put("localIp", "127.0.0.1").put("mask", "255.0.0.0").put("gw", "127.0.0.1"));
        }
        if (method.equals("get_status")) {
            return new JSONArray().put(new JSONObject().put("msg_ver", msgVer).put("msg_seq", ++msgSeq).put("state", state)
                    .put("battery", battery).put("clean_time", cleanTime).put("clean_area", cleanArea)
                    .put("error_code", errorCode).put("map_present", mapPresent).put("in_cleaning", inCleaning)
                    .put("fan_power", fanPower).put("dnd_enabled", 0));
        }
        for (Methods handler : handlers) {
            Object result = handler.answer(this, method, params);
            if (result != null) return result;
        }
        return null;
    }

    /** A reply packet: header with this robot's id and stamp, the body encrypted with its token. */
    private byte[] packet(byte[] body) throws Exception {
        byte[] encrypted = body == null ? new byte[0] : cipher(Cipher.ENCRYPT_MODE).doFinal(body);
        ByteBuffer out = ByteBuffer.allocate(32 + encrypted.length);
        out.putShort((short) 0x2131).putShort((short) (32 + encrypted.length)).putInt(0).putInt((int) DEVICE_ID)
                .putInt((int) ((System.currentTimeMillis() - startedAt) / 1000) + 1000);
        if (body == null) {
            while (out.hasRemaining()) out.put((byte) 0xff);
            return out.array();
        }
        out.put(token()).put(encrypted);
        byte[] bytes = out.array();
        System.arraycopy(MessageDigest.getInstance("MD5").digest(bytes), 0, bytes, 16, 16);
        return bytes;
    }

    private static byte[] token() {
        byte[] token = new byte[16];
        for (int i = 0; i < 16; i++) token[i] = (byte) Integer.parseInt(TOKEN.substring(2 * i, 2 * i + 2), 16);
        return token;
    }

    private static Cipher cipher(int mode) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] key = md5.digest(token());
        md5.update(key);
        byte[] iv = md5.digest(token());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** Runs the stand-in by itself until the process is ended. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "127.0.0.1");
        System.out.println("robot stand-in: miio on " + (args.length > 0 ? args[0] : "127.0.0.1") + ":" + PORT
                + ", token " + TOKEN + ", device id " + DEVICE_ID);
        Thread.currentThread().join();
    }
}
