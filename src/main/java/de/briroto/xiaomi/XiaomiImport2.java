/*
 * Sends the account credentials to a remote authorization endpoint and turns its reply into saved
 * robots or into the next step of the import flow. onCreate reads the credentials and options from
 * the intent, holds a dim-screen wake lock for up to ten minutes, starts a progress bar and posts
 * one request job to a background HandlerThread. The job picks an outcome from the HTTP status
 * code: 200 stores the robot list and opens NavMainActivity, 202 polls again, 203 opens
 * VerificationActivity, 412 opens the captcha screen, and the other codes show an error. The
 * static finishRequested flag stops a pending job and closes the screen when it resumes.
 */
package de.briroto.xiaomi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;
import unnamed.BaseActivity;
import unnamed.CipherUtil;
import com.google.gson.Gson;
import unnamed.RobotDevice;
import unnamed.TamperGuard;

public class XiaomiImport2 extends BaseActivity {
    /**
     * Shared by all instances and cleared in onCreate; once set, the worker skips its next run and
     * onResume finishes the screen.
     */
    public static boolean finishRequested;
    /**
     * Starts false and is not set in this class, so by default a pause releases the wake lock but
     * does not request a finish.
     */
    public boolean stopOnPause = false;
    public PowerManager powerManager;

    /**
     * Kept as a field so the dialogs, the success path and onPause can all release it; each
     * release first checks isHeld.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Runs the network job off the main thread; onDestroy quits its looper.
     */
    public HandlerThread handlerThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishRequested = false;
        setContentView(R.layout.activity_xiaomi_import2);
        final String username = getIntent().getStringExtra("username");
        final String password = getIntent().getStringExtra("password");
        final boolean save = getIntent().getBooleanExtra("save", false);
        final boolean stats = getIntent().getBooleanExtra("stats", false);
        final String server = getIntent().getStringExtra("server");
        // Non-null only when the launching screen supplied a captcha answer; it is then added to
        // the request query.
        final String captcha = getIntent().getStringExtra("captcha");

        this.powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VacuumApp:Import");
        // The 600000 ms timeout releases the lock after ten minutes even if no exit path does.
        this.wakeLock.acquire(600000);

        ProgressBar progressBar = findViewById(R.id.import_progress);
        // The bar starts after one second and grows by one of its 2500 steps every 10 ms, so it
        // fills in about 25 s; it only marks passing time and does not follow the request.
        progressBar.setMax(2500);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progressBar.getProgress() + 1);
                if (progressBar.getProgress() < progressBar.getMax()) {
                    handler.postDelayed(this, 10);
                }
            }
        }, 1000);

        handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        final Handler handler2 = new Handler(looper);
        final String cookies;
        // The cookies extra is set only by VerificationActivity after a web sign-in; without it,
        // no Cookie header is sent.
        if (getIntent().hasExtra("cookies")) {
            cookies = getIntent().getStringExtra("cookies");
        } else {
            cookies = null;
        }
        handler2.post(new Runnable() {
            @Override
            public void run() {
                // Checked each time the job runs, including every 202 re-post, so setting
                // finishRequested stops the polling.
                if (finishRequested) {
                    return;
                }
                try {

                    // The query carries the app version from TamperGuard, the server code, the
                    // stats flag and, only when non-empty, the captcha answer; for example server
                    // "de", stats false and no captcha give "?v=<version>&s=de&d=false".
                    HttpURLConnection connection = (HttpURLConnection) new URL("https://xiaomi.app-api.example/authorize.php?v=" + TamperGuard.getVersion(XiaomiImport2.this) + "&s=" + server + "&d=" + stats + (captcha != null && !captcha.isEmpty() ? "&c=" + captcha : "")).openConnection();

                    // Basic auth header: "user:pass" is base64-encoded without line breaks;
                    // getBytes uses the platform's default charset.
                    connection.setRequestProperty("Authorization", "basic " + new String(Base64.encode((username + ":" + password).getBytes(), Base64.NO_WRAP)));
                    if (cookies != null) {
                        connection.setRequestProperty("Cookie", cookies);
                    }
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);

                    connection.setInstanceFollowRedirects(true);
                    BufferedReader in;
                    StringBuilder result = new StringBuilder();
                    String inputLine;

                    // getResponseCode sends the request and blocks this worker thread for up to
                    // the 30 s connect and read timeouts; each branch below handles one status.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {

                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        // Each line is appended with a trailing newline, so the joined body keeps
                        // its line structure.
                        while ((inputLine = in.readLine()) != null) {
                            result.append(inputLine + "\n");
                        }
                        in.close();
                        Gson objectMapper = new Gson();
                        SharedPreferences.Editor editor;

                        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                        // The 200 body must be a JSON array of objects with localIP, name, token
                        // and did, plus an optional model; a missing required key throws and ends
                        // in the catch at the bottom.
                        JSONArray jsonArray = new JSONArray(result.toString());
                        boolean unsupported = false;
                        for (int i = 0, size = jsonArray.length(); i < size; i++) {
                            JSONObject objectInArray = jsonArray.getJSONObject(i);
                            // Each entry becomes currentRobot in turn, so after the loop it is the
                            // last robot imported. Its index is the size of the shared robots list
                            // before it is added, e.g. 2 when two robots already exist.
                            NavMainActivity.currentRobot = new RobotDevice(objectInArray.getString("localIP"), objectInArray.getString("name"), objectInArray.getString("token"), objectInArray.getLong("did"));
                            NavMainActivity.currentRobot.setModel(objectInArray.optString("model", null));
                            NavMainActivity.currentRobot.setIndex(NavMainActivity.robots.size());
                            // A single unsupported model is enough to make the warning dialog
                            // appear after saving.
                            if (!NavMainActivity.currentRobot.isSupported()) unsupported = true;
                            // Credentials are stored on each robot only when the save checkbox was
                            // ticked.
                            if (save) {
                                NavMainActivity.currentRobot.setUsername(username);
                                NavMainActivity.currentRobot.setPassword(password);
                            }
                            NavMainActivity.robots.add(NavMainActivity.currentRobot);
                        }

                        // An empty array means the account has no robots: nothing is saved, and
                        // the dialog sends the user back to the first import screen.
                        if (jsonArray.length() == 0) {
                            AlertDialog.Builder alert_box = new AlertDialog.Builder(XiaomiImport2.this);

                            alert_box.setTitle(XiaomiImport2.this.getResources().getString(R.string.error));
                            alert_box.setMessage(XiaomiImport2.this.getResources().getString(R.string.no_robot_xiaomi));
                            alert_box.setCancelable(false);
                            alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (wakeLock.isHeld()) {
                                            wakeLock.release();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    Intent intent = new Intent(XiaomiImport2.this, XiaomiImport.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    XiaomiImport2.this.finish();
                                    overridePendingTransition(0, 0);
                                }
                            });
                            alert_box.show();
                            return;
                        }

                        editor = settings.edit();
                        // The whole robots list, including robots imported earlier, is serialized
                        // with Gson, passed through CipherUtil.encrypt and stored under "Robots";
                        // commit writes synchronously, here on the worker thread.
                        editor.putString("Robots", CipherUtil.encrypt(objectMapper.toJson(NavMainActivity.robots), "CONFIG_ENCRYPTION_KEY"));
                        editor.commit();
                        // Effectively final copy so the runnable below can read it.
                        boolean unsupportedFlag = unsupported;
                        // The Thread object only serves as a Runnable for runOnUiThread and is
                        // never started, so the body runs on the main thread.
                        runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                // With an unsupported model, the user must confirm a warning
                                // before moving on; in both cases the wake lock is released and
                                // NavMainActivity opens in place of this screen.
                                if (unsupportedFlag) {
                                    AlertDialog.Builder alert_box = new AlertDialog.Builder(XiaomiImport2.this);

                                    alert_box.setTitle(XiaomiImport2.this.getResources().getString(R.string.warning));
                                    alert_box.setMessage(XiaomiImport2.this.getResources().getString(R.string.unsupported_model));
                                    alert_box.setCancelable(false);
                                    alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                if (wakeLock.isHeld()) {
                                                    wakeLock.release();
                                                }
                                            } catch (Exception ignored) {
                                            }
                                            Intent intent = new Intent(XiaomiImport2.this, NavMainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivity(intent);
                                            overridePendingTransition(0, 0);
                                            XiaomiImport2.this.finish();
                                            overridePendingTransition(0, 0);
                                        }
                                    });
                                    alert_box.show();
                                } else {
                                    try {
                                        if (wakeLock.isHeld()) {
                                            wakeLock.release();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    Intent intent = new Intent(XiaomiImport2.this, NavMainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    XiaomiImport2.this.finish();
                                    overridePendingTransition(0, 0);
                                }
                            }
                        }));
                    } else if (responseCode == 401) {

                        // 401 means the credentials were rejected: confirming returns to the first
                        // import screen so they can be entered again.
                        AlertDialog.Builder alert_box = new AlertDialog.Builder(XiaomiImport2.this);

                        alert_box.setTitle(XiaomiImport2.this.getResources().getString(R.string.error));
                        alert_box.setMessage(XiaomiImport2.this.getResources().getString(R.string.wrong_credentials));
                        alert_box.setCancelable(false);
                        alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (wakeLock.isHeld()) {
                                        wakeLock.release();
                                    }
                                } catch (Exception ignored) {
                                }
                                Intent intent = new Intent(XiaomiImport2.this, XiaomiImport.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                XiaomiImport2.this.finish();
                                overridePendingTransition(0, 0);
                            }
                        });
                        alert_box.show();
                    } else if (responseCode == 406) {

                        // 406 means the account has two-factor authentication on; confirming
                        // closes this screen without opening another.
                        AlertDialog.Builder alert_box = new AlertDialog.Builder(XiaomiImport2.this);

                        alert_box.setTitle(XiaomiImport2.this.getResources().getString(R.string.error));
                        alert_box.setMessage(XiaomiImport2.this.getResources().getString(R.string.twofa_enabled));
                        alert_box.setCancelable(false);
                        alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (wakeLock.isHeld()) {
                                        wakeLock.release();
                                    }
                                } catch (Exception ignored) {
                                }
                                finish();
                            }
                        });
                        alert_box.show();
                    } else if (responseCode == 412) {

                        // 412 asks for a captcha: XiaomiImportCaptcha opens with the same
                        // username, password and options so the import can continue there.
                        runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                try {
                                    if (wakeLock.isHeld()) {
                                        wakeLock.release();
                                    }
                                } catch (Exception ignored) {
                                }
                                Intent intent = new Intent(XiaomiImport2.this, XiaomiImportCaptcha.class);
                                intent.putExtra("username", username);
                                intent.putExtra("password", password);
                                intent.putExtra("save", save);
                                intent.putExtra("stats", stats);
                                intent.putExtra("server", server);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                XiaomiImport2.this.finish();
                                overridePendingTransition(0, 0);
                            }
                        }));
                    } else if (responseCode == 503) {

                        // 503 means the service is unavailable; confirming closes this screen.
                        AlertDialog.Builder alert_box = new AlertDialog.Builder(XiaomiImport2.this);

                        alert_box.setTitle(XiaomiImport2.this.getResources().getString(R.string.error));
                        alert_box.setMessage(XiaomiImport2.this.getResources().getString(R.string.service_unavailabe));
                        alert_box.setCancelable(false);
                        alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (wakeLock.isHeld()) {
                                        wakeLock.release();
                                    }
                                } catch (Exception ignored) {
                                }
                                finish();
                            }
                        });
                        alert_box.show();
                    } else if (responseCode == 202) {

                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        // 202 means the result is not ready: the body is read and dropped, and the
                        // same job is posted again after 500 ms, repeating until another status
                        // arrives, finishRequested is set or the thread quits.
                        while ((inputLine = in.readLine()) != null) {
                            result.append(inputLine + "\n");
                        }
                        in.close();
                        handler2.postDelayed(this, 500);
                    } else if (responseCode == 203) {

                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        while ((inputLine = in.readLine()) != null) {
                            result.append(inputLine + "\n");
                        }
                        in.close();
                        // 203 means a web sign-in is needed: the body (its lines joined, each
                        // ending in a newline) is the URL that VerificationActivity opens, and
                        // that screen later restarts this one with the resulting cookies.
                        Intent myIntent = new Intent(XiaomiImport2.this, VerificationActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        myIntent.putExtra("url", result.toString());
                        myIntent.putExtra("activity", "import");
                        myIntent.putExtra("username", username);
                        myIntent.putExtra("password", password);
                        myIntent.putExtra("save", save);
                        myIntent.putExtra("stats", stats);
                        myIntent.putExtra("server", server);
                        startActivity(myIntent);
                        overridePendingTransition(0, 0);
                        XiaomiImport2.this.finish();
                        overridePendingTransition(0, 0);
                    } else {
                        // Any status not handled above shows a generic error, and confirming
                        // closes this screen.
                        AlertDialog.Builder alert_box = new AlertDialog.Builder(XiaomiImport2.this);

                        alert_box.setTitle(XiaomiImport2.this.getResources().getString(R.string.error));
                        alert_box.setMessage(XiaomiImport2.this.getResources().getString(R.string.unknown_error));
                        alert_box.setCancelable(false);
                        alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (wakeLock.isHeld()) {
                                        wakeLock.release();
                                    }
                                } catch (Exception ignored) {
                                }
                                finish();
                            }
                        });
                        alert_box.show();
                    }
                } catch (Exception e) {
                    // Network, parsing or storage failures all end here: a toast, a stack trace
                    // and the screen closes.
                    Toast.makeText(XiaomiImport2.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    finish();
                }
            }
        });
    }


    @Override
    public void onPause() {
        Log.e("VacuumApp", "onStop: ");
        super.onPause();
        // A finish is requested only when stopOnPause is set; the wake lock is released on every
        // pause either way.
        if (stopOnPause) {
            finishRequested = true;
        }
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes a screen that becomes visible again after a finish was requested.
        if (finishRequested) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops jobs still waiting in the queue, such as a scheduled 202
        // re-post; a job already running finishes on its own.
        handlerThread.quit();
    }
}
