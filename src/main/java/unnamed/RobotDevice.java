package unnamed;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * One configured robot: how to reach it (IP, token, device id) and what the app learned about it.
 * The list of robots is stored as JSON by Gson; the password is stored under the field name "i".
 */
public class RobotDevice {
    /** Models whose firmware the app knows, with their mop generation (0: no mop). */
    private static final String[] MODELS = {"rockrobo.vacuum.v1", "roborock.vacuum.s5", "roborock.vacuum.s5e", "roborock.vacuum.s6", "roborock.vacuum.t6"};
    private static final int[] MOP_LEVELS = {0, 1, 2, 2, 2};
    /** Menu ids of the robot list in the drawer start here, above the app's resource ids' range. */
    private static final int MENU_ID_BASE = 0x7000;

    private String name;
    private String ip;
    private String token;
    private long did;
    private String model;
    private String username = "";
    @SerializedName("i")
    private String password = "";
    private String server = "";
    private String mode = "";
    private String customUrl = "";
    private String cookies = "";
    private int msgVer;
    private int index;
    private transient int requestId;

    /** For Gson: fields missing from the stored JSON keep the defaults above. */
    private RobotDevice() {
    }

    public RobotDevice(String ip, String name, String token, long did) {
        this.ip = ip;
        this.name = name;
        this.token = token;
        this.did = did;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }

    public InetAddress getAddress() throws UnknownHostException { return InetAddress.getByName(ip); }
    public InetAddress getRobotAddress() throws UnknownHostException { return getAddress(); }

    /** The token as 32 hex digits. */
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public long getDeviceId() { return did; }

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }

    /** An unknown model (not yet asked) counts as supported. */
    public boolean isSupported() { return model == null || modelIndex() >= 0; }

    /** The robot's hardware version, as the voice package list asks for it: its model. */
    public String getVersion() { return model; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getServer() { return server; }
    public void setServer(String server) { this.server = server; }
    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
    public String getCustomUrl() { return customUrl; }
    public void setCustomUrl(String customUrl) { this.customUrl = customUrl; }
    public String getCookies() { return cookies; }
    public void setCookies(String cookies) { this.cookies = cookies; }
    public void setMsgVer(int msgVer) { this.msgVer = msgVer; }
    public void setIndex(int index) { this.index = index; }
    public int getMenuId() { return MENU_ID_BASE + index; }

    /** Each request carries a new id. */
    public synchronized int getRequestId() { return ++requestId; }

    public boolean hasMop() { return getMopLevel() > 0; }
    public int getMopLevel() { int i = modelIndex(); return i < 0 ? 0 : MOP_LEVELS[i]; }

    /**
     * Fan power codes. Without the argument: the percentage the robot reports on older firmware.
     * With true: the code to send, the custom mode (101 to 104) when the firmware reports
     * msg_ver 2 or later, else the percentage.
     */
    public int lowPowerCode() { return 38; }
    public int lowPowerCode(boolean send) { return send && msgVer >= 2 ? 101 : lowPowerCode(); }
    public int mediumPowerCode() { return 60; }
    public int mediumPowerCode(boolean send) { return send && msgVer >= 2 ? 102 : mediumPowerCode(); }
    public int highPowerCode() { return 75; }
    public int highPowerCode(boolean send) { return send && msgVer >= 2 ? 103 : highPowerCode(); }
    public int superPowerCode() { return 100; }
    public int superPowerCode(boolean send) { return send && msgVer >= 2 ? 104 : superPowerCode(); }
    public int mopModeCode() { return 105; }

    /** Logs a failed exchange with this robot. */
    public void reportError() { Log.w("RobotDevice", "no valid answer from " + name + " at " + ip); }

    private int modelIndex() {
        for (int i = 0; i < MODELS.length; i++) {
            if (MODELS[i].equals(model)) return i;
        }
        return -1;
    }
}
