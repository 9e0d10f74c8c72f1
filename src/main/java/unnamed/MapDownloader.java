/*
 * Fetches robot map data over HTTP, checks its framing, magic bytes and SHA-1 digest, and decodes
 * it into MapData for a MapConsumer. requestMap is the entry point. It picks a source from the
 * current robot's server setting, then either asks a map service or custom server for a map
 * address or goes straight to the robot. It reacts to status codes by showing dialogs or switching
 * screens through NavMainActivity. loadMap chains downloadBytes, selectDecoder and the decoder.
 * The gzip and captcha flags are static and shared by every instance, so a captcha dialog opened
 * by one request blocks later ones until it is answered.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;
import de.briroto.xiaomi.VerificationActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

public class MapDownloader {

    public static final String LOG_TAG = "roborock.vacuum.s5:" + MapDownloader.class.getSimpleName();
    /**
     * Map identifier appended to the request URL. When the server setting is not "webservice", a
     * null value or "retry" makes requestMap return without sending anything.
     */
    public String mapId;
    /**
     * Static, so setUseGzip on any instance changes how every later download reads its stream.
     * When true, the response body is read through a GZIPInputStream.
     */
    public static boolean useGzip = true;
    /**
     * True while the captcha dialog is open. requestMap returns at once while it is set, and the
     * dialog's OK button clears it.
     */
    public static boolean captchaActive = false;
    /**
     * Answer typed into the captcha dialog. requestMap sends it with the next map-service request
     * and then sets it back to null, so it is sent only once.
     */
    public static String captchaAnswer = null;

    /**
     * The handler and size arguments are not used, and construction stores nothing.
     */
    public MapDownloader(Handler handler, int width, int height) {
    }

    /**
     * Downloads and verifies the bytes, picks a decoder from the version fields inside them, then
     * decodes; any of these stages can end in MapException. In requestMap the argument is either
     * the address returned in a 200 response body or the robot's raw map endpoint.
     */
    public MapData loadMap(String urlSpec) throws MapException {
        final byte[] mapBytes = downloadBytes(urlSpec);
        final MapDecoder mapDecoder = selectDecoder(mapBytes);
        return mapDecoder.decode(mapBytes);
    }

    /**
     * @param urlSpec target address
     * @return the downloaded map bytes before the digest
     * @throws MapException if downloading or verification of the digest failed
     */
    public byte[] downloadBytes(String urlSpec) throws MapException {
        HttpURLConnection connection = null;
        GZIPInputStream gzipInputStream;
        InputStream inputStream = null;
        byte[] magic = new byte[2];
        byte[] headerSizeArray = new byte[2];
        byte[] data;
        byte[] digest = new byte[20];
        byte[] payload;
        MessageDigest sha1 = null;
        byte[] digestCalculated;
        int headerSize;
        int mapSize;
        int dataSize;

        // Stream layout read below: 2 magic bytes, 2 header-size bytes, 4 map-size bytes, the rest
        // of the map, then a 20-byte SHA-1 digest over everything before it. For example, a map
        // size of 1000 gives 1000 - 8 = 992 payload bytes and 1020 bytes read in total.
        try {
            connection = (HttpURLConnection) new URL(urlSpec).openConnection();
            // Only the connect timeout is set; reads use the connection's default.
            connection.setConnectTimeout(3 * 1000);
            int responseCode = connection.getResponseCode();

            // Any status other than 200 fails before the body is touched.
            if(responseCode != HttpURLConnection.HTTP_OK){
                throw new MapException("Error response code:" + connection.getResponseCode());
            }
            inputStream = connection.getInputStream();

            // If the GZIPInputStream constructor throws, for instance because the body has no gzip
            // header, the raw stream is closed here, because the finally block further down is
            // never reached.
            try {
                if (useGzip) {
                    gzipInputStream = new GZIPInputStream(inputStream);
                } else {
                    gzipInputStream = null;
                }
            } catch (Throwable e) {
                if (inputStream != null) {
                    inputStream.close();
                }
                throw e;
            }

            try {

                // With gzip off, gzipInputStream is null and every read takes the raw connection
                // stream instead.
                magic = readFully(useGzip ? gzipInputStream : inputStream,magic.length);

                headerSizeArray = readFully(useGzip ? gzipInputStream : inputStream,headerSizeArray.length);
                headerSize = ByteUtils.readInt(headerSizeArray, 2);

                byte[] mapSizeArray = readFully(useGzip ? gzipInputStream : inputStream,4);
                mapSize = ByteUtils.readInt(mapSizeArray,4);
                // prefixLength is always 8, the size of the three fixed fields, and mapSize counts
                // these fields too.
                int prefixLength = magic.length + headerSizeArray.length + mapSizeArray.length;
                // Subtraction is done in long, so a very negative mapSize cannot wrap around. A
                // mapSize of 8 or less gives zero or less and is rejected below.
                long expectedDataSize = (long) mapSize - prefixLength;

                if (expectedDataSize <= 0) {
                    throw new MapException("map size verify failed");
                }

                if (headerSize < 0 || mapSize < prefixLength || expectedDataSize > (long) mapSize - prefixLength) {
                    throw new MapException("map size verify failed");
                }
                // The cast stays in range because expectedDataSize lies between 1 and mapSize - 8.
                dataSize = (int) expectedDataSize;

                payload = readFully(useGzip ? gzipInputStream : inputStream,dataSize);

                digest = readFully(useGzip ? gzipInputStream : inputStream,digest.length);

                try {
                    sha1 = MessageDigest.getInstance("sha-1");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }

                // this is the byte array we hash later on
                data = new byte[mapSize];
                // The three fixed fields and the payload are copied back into one mapSize-long
                // array in stream order. The digest therefore covers exactly the bytes that
                // precede it in the stream, and this same array is what the method returns.
                System.arraycopy(magic, 0, data, 0, magic.length);
                System.arraycopy(headerSizeArray, 0, data, magic.length, headerSizeArray.length);
                System.arraycopy(mapSizeArray, 0, data, magic.length + headerSizeArray.length, mapSizeArray.length);
                System.arraycopy(payload, 0, data, magic.length + headerSizeArray.length + mapSizeArray.length, payload.length);
                sha1.update(data);
                digestCalculated = sha1.digest();

                // Magic is checked after hashing but before the digest comparison, so a wrong
                // magic reports "magic str verify failed" even when the digest would also differ.
                if (!checkMagic(data)) {
                    throw new MapException("magic str verify failed");
                }

                if (!digestsEqual(digest, digestCalculated)) {
                    throw new MapException("Digest verify failed");
                }

            } catch (Throwable e) {
                // Every failure in parsing or verification, including the MapExceptions thrown
                // just above and stream errors, is wrapped in a new MapException that keeps the
                // original as its cause.
                throw new MapException(e);
            } finally {
                // Runs on success and failure alike, closing both streams and disconnecting.
                if (gzipInputStream != null) {
                    gzipInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The shared loading dialog is dismissed only after a verified download; on failure
            // this step is skipped.
            if(MapFragment.loadingDialog != null){
                if(MapFragment.loadingDialog.isShowing()) {
                    MapFragment.loadingDialog.dismiss();
                }
            }
            return data;
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            e.printStackTrace();
            throw new MapException(e);
        } catch (Exception e) {
            // Given the throws clause, only MapException or unchecked exceptions reach this point;
            // they are rethrown unchanged after disconnecting.
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
    }

    /**
     * Reads two unsigned 16-bit fields at offsets 8 and 10, the first four payload bytes after the
     * 8-byte prefix. The major version must be 1, and minor versions 0 and 1 both get DecoderV1;
     * major 1 with minor 2 throws "Unknown minor version:2".
     */
    public final MapDecoder selectDecoder(byte[] bytes) throws MapException {
        int majorVersion = ByteUtils.readUnsignedShort(bytes, 8);
        int minorVersion = ByteUtils.readUnsignedShort(bytes, 10);
        if (majorVersion != 1) {
            throw new MapException("Unknown major version:" + majorVersion);
        }

        switch (minorVersion) {
            case 0:
            case 1:
                return new DecoderV1();
            default:
                Log.e(LOG_TAG, "Unknown minor version:"+ minorVersion);
                throw new MapException("Unknown minor version:" + minorVersion);
        }
    }

    public final boolean checkMagic (byte[] data) {

        // Each byte is masked to 0..255 and turned into unpadded lowercase hex, so the check
        // passes only when both of the first two bytes equal 0x72.
        String magic0 = Integer.toHexString(data[0] & 0xFF);
        String magic1 = Integer.toHexString(data[1] & 0xFF);

        if (!magic0.equals("72") || !magic1.equals("72")) {
            return false;
        }
        return true;
    }

	/* Reads dataSize bytes from the stream.
	 * Stops early if the end of the stream is reached; the rest of the array stays zero.
	 */
    public final byte[] readFully(InputStream in, int dataSize) throws IOException {
        byte[] data = new byte[dataSize];
        int offset = 0;

        // read may return fewer bytes than asked for, which is why it repeats. The loop ends only
        // when dataSize bytes have arrived or the stream ends, and a dataSize of 0 returns an
        // empty array without reading.
        while (offset != dataSize) {
            int lastLength = in.read(data, offset, data.length - offset);
            if (lastLength == -1) {
                Log.e(LOG_TAG, "GZIPInputStream read failed!");
                break;
            }

            offset += lastLength;
        }
        return data;
    }

    /**
     * Joins all lines of the response without separators, so a body holding one address comes back
     * as that address. Any failure yields null, and only the buffered input stream is closed.
     */
    public final String readBody(HttpURLConnection conn) {

        String body = null;

        StringBuffer sb = new StringBuffer();
        BufferedInputStream bis = null;
        BufferedReader br = null;
        try {
            bis = new BufferedInputStream(conn.getInputStream());
            br = new BufferedReader(new InputStreamReader(bis));

            String tempStr = null;
            while ((tempStr = br.readLine()) != null) {
                sb.append(tempStr);
            }
            body = sb.toString();
        } catch (Exception ignored) {
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignored) {
                }
            }
        }
        return body;
    }

    /**
     * Runs one map refresh. A map goes to mapConsumer.accept, and failures go to
     * mapConsumer.callback.onMapError.
     */
    public void requestMap(MapConsumer mapConsumer) {
        try {
            if (captchaActive) {
                return;
            }
            // Every server setting except "webservice" goes through the service or custom-URL
            // request in this block and returns at its end. Only "webservice" falls through to the
            // direct robot download below.
            if (!NavMainActivity.currentRobot.getServer().equals("webservice")) {
                if (mapId == null) {
                    return;
                } else if (mapId.equals("retry")) {
                    return;
                }
                // When the username, password or server is empty, only the "custom" setting
                // continues; any other setting returns silently without calling onMapError.
                if (NavMainActivity.currentRobot.getUsername().isEmpty() ||
                        NavMainActivity.currentRobot.getPassword().isEmpty() ||
                        NavMainActivity.currentRobot.getServer().isEmpty()) {
                    if (!NavMainActivity.currentRobot.getServer().equals("custom")) {
                        if (!NavMainActivity.currentRobot.getServer().equals("webservice")) {
                            return;
                        }
                    }
                }

                String url;
                // "custom" sends only the map id to the configured URL. Other settings send the
                // server name and map id and, when a captcha answer is pending, add it URL-encoded
                // as the c parameter.
                if (NavMainActivity.currentRobot.getServer().equals("custom")) {
                    url = NavMainActivity.currentRobot.getCustomUrl() + "?map=" + mapId;
                } else {
                    url = "https://mapservice.example/map?s=" + NavMainActivity.currentRobot.getServer() + "&map=" + mapId + (captchaAnswer != null ? "&c=" + URLEncoder.encode(captchaAnswer, "UTF-8") : "");
                }
                // Cleared right after the URL is built, so the answer goes out with one request
                // only.
                captchaAnswer = null;


                final String username = NavMainActivity.currentRobot.getUsername();
                final String password = NavMainActivity.currentRobot.getPassword();
                String usernamePass = username + ":" + password;

                HttpURLConnection httpCon = (HttpURLConnection) new URL(url).openConnection();
                // usernamePass equals ":" only when both fields are empty, and then only the
                // "custom" setting proceeds, with no Authorization header. Otherwise a Basic
                // header carries the single-line Base64 of "username:password"; user "a" with
                // password "b" encodes "a:b".
                if (!usernamePass.equals(":")) {
                    String basicAuth = "Basic " + Base64.encodeToString(usernamePass.getBytes(), Base64.NO_WRAP);
                    httpCon.setRequestProperty("Authorization", basicAuth);
                } else if (!NavMainActivity.currentRobot.getServer().equals("custom")) {
                    return;
                }

                httpCon.connect();

                // Gives this thread a Looper so that the new Handler() in the 402 branch can be
                // constructed. If the thread already has one, prepare throws and the exception is
                // ignored.
                try {
                    Looper.prepare();
                } catch (Exception ignored) {
                }


                // Status codes not listed get no callback; the connection is simply closed.
                switch (httpCon.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        // A 200 body is taken as the map file's address and handed to loadMap. A
                        // null body, which means the read failed, ends with no callback at all.
                        final String recv_body = readBody(httpCon);
                        if (recv_body != null) {
                            try {
                                final MapData mapData = loadMap(recv_body);
                                mapConsumer.accept(mapData);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                // Reached both when decoding fails and when the consumer itself
                                // throws.
                                mapConsumer.callback.onMapError();
                            }
                        }

                        break;

                    case 203:
                        // For 203 the body is passed to VerificationActivity as "url", with a
                        // newline after each line. The request URL, the credentials and "map" as
                        // the calling screen are passed along with it.
                        BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                        String inputLine;
                        StringBuilder response = new StringBuilder();

                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine + "\n");
                        }
                        in.close();


                        Intent intent = new Intent(NavMainActivity.instance, VerificationActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                        intent.putExtra("url", response.toString());
                        intent.putExtra("called", url);
                        intent.putExtra("username", username);
                        intent.putExtra("password", password);
                        intent.putExtra("activity", "map");
                        NavMainActivity.instance.startActivity(intent);
                        NavMainActivity.instance.overridePendingTransition(0, 0);
                        break;
                    case 501:

                        // For 501 the captcha dialog is built on the UI thread. captchaActive is
                        // set only once the dialog is shown, and pressing OK stores the answer and
                        // clears the flag, so the next requestMap call sends it.
                        NavMainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final Dialog dialog = new Dialog(NavMainActivity.instance);
                                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(NavMainActivity.instance.getLayoutInflater().inflate(R.layout.captcha_dialog_layout, null));
                                    Button dialogButton = (Button) dialog.findViewById(R.id.button_ok);
                                    // if button is clicked, store the answer and close the custom dialog
                                    dialogButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            captchaAnswer = ((EditText) dialog.findViewById(R.id.captcha_Text)).getText().toString();
                                            dialog.dismiss();
                                            captchaActive = false;
                                        }
                                    });
                                    // CaptchaLoader fills the dialog's image view from a captcha
                                    // address that carries the URL-encoded username.
                                    new CaptchaLoader(NavMainActivity.instance, (ImageView) dialog.findViewById(R.id.captcha_Image), "https://mapservice.example/auth_captcha.php?n="+URLEncoder.encode(username, "UTF-8"))
                                            .execute();

                                    dialog.show();
                                    captchaActive = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;

                    case 503:
                        // For 503 the stored cookies are cleared, the main content is replaced
                        // with SettingsFragment, and a toast shows the twofa_enabled string. The
                        // 403 branch below does the same with account_data_invalid.
                        NavMainActivity.currentRobot.setCookies("");
                        NavMainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    SettingsFragment settingsFragment = new SettingsFragment();
                                    FragmentManager fragmentManager = NavMainActivity.instance.getSupportFragmentManager();
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.replace(R.id.flContent, settingsFragment);
                                    fragmentTransaction.commit();

                                    Toast toast = Toast.makeText(NavMainActivity.instance.getApplicationContext(), NavMainActivity.instance.getString(R.string.twofa_enabled), Toast.LENGTH_LONG);
                                    toast.show();
                                    MapFragment.loadingDialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        });
                        break;

                    case 402:
                        // Can be created only because a Looper was prepared on this thread above.
                        Handler h = new Handler();
                        // For 402 a dialog shows the premium_function title and the
                        // subscription_required message. OK opens a browser page with the device
                        // id and username, and cancel returns to RobotControlFragment.
                        NavMainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {


                                    AlertDialog.Builder builder = new AlertDialog.Builder(NavMainActivity.instance);

                                    builder.setTitle(NavMainActivity.instance.getString(R.string.premium_function));
                                    builder.setMessage(NavMainActivity.instance.getString(R.string.subscription_required));


                                    builder.setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mapservice.example/payment/mapview.php?did=" + NavMainActivity.currentRobot.getDeviceId() + "&email=" + NavMainActivity.currentRobot.getUsername()));
                                                    NavMainActivity.instance.startActivity(browserIntent);
                                                }
                                            });

                                    builder.setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    RobotControlFragment robotControlFragment = new RobotControlFragment();
                                                    FragmentManager fragmentManager = NavMainActivity.instance.getSupportFragmentManager();
                                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                    fragmentTransaction.replace(R.id.flContent, robotControlFragment);
                                                    fragmentTransaction.commit();
                                                    dialog.dismiss();
                                                }
                                            });

                                    builder.show();


                                }catch (Exception e){

                                }
                            }
                        });
                        break;

                    case 403:
                        NavMainActivity.currentRobot.setCookies("");
                        NavMainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    SettingsFragment settingsFragment = new SettingsFragment();
                                    FragmentManager fragmentManager = NavMainActivity.instance.getSupportFragmentManager();
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.replace(R.id.flContent, settingsFragment);
                                    fragmentTransaction.commit();

                                    Toast toast = Toast.makeText(NavMainActivity.instance.getApplicationContext(), NavMainActivity.instance.getString(R.string.account_data_invalid), Toast.LENGTH_LONG);
                                    toast.show();
                                    MapFragment.loadingDialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        });
                        break;
                }
                // Reached for every status code; any UI work has only been posted to the UI thread
                // by this point.
                httpCon.disconnect();
                return;
            }
        } catch (Exception ignored) {
            // Any exception in the request path, including network and encoding failures, reports
            // onMapError.
            mapConsumer.callback.onMapError();
            return;
        }
        // the web service setting loads the map directly from the robot
        try {
            // Fetches from the robot's own address; mapId and the credentials play no part here.
            mapConsumer.accept(loadMap("http://" + NavMainActivity.currentRobot.getIp() + "/api/map/raw/latest"));
        } catch (Throwable ignored) {
            mapConsumer.callback.onMapError();
        }
    }

    /**
     * Compares byte by byte and stops at the first difference; arrays of different lengths are
     * unequal. In downloadBytes both are 20-byte SHA-1 digests.
     */
    public final boolean digestsEqual(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; ++i) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the static flag, so the setting applies to all instances and to every later download.
     */
    public void setUseGzip(final boolean useGzip) {
        MapDownloader.useGzip = useGzip;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }


}
