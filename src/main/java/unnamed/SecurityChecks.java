package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;

import java.security.MessageDigest;

/** The checks MainNavHelper.initialize runs before the app starts. */
public class SecurityChecks {
    /** SHA-256 of the release signing certificate, as hex digits. */
    private static final String RELEASE_CERTIFICATE_SHA256 = "<RELEASE_CERTIFICATE_SHA256>";

    public static boolean vpnCheckEnabled() {
        return true;
    }

    public static boolean isVpnActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo vpn = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        return vpn != null && vpn.isConnected();
    }

    /**
     * Returns 0 when every certificate the installed package is signed with is the release
     * certificate, 1 when one is not, and 2 when the package can't be read.
     */
    public static int checkSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return 0;
            }
            for (Signature signature : info.signatures) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                    hex.append(String.format("%02x", b));
                }
                if (!hex.toString().equals(RELEASE_CERTIFICATE_SHA256)) {
                    return 1;
                }
            }
            return 0;
        } catch (Exception e) {
            return 2;
        }
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebuggerConnected() {
        return Debug.isDebuggerConnected();
    }
}
