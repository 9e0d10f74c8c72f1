/*
 * Shows a web sign-in page in a WebView and watches its cookies until the sign-in ends, then hands
 * a rebuilt cookie header to the next step. onCreate reads the credentials and settings from the
 * launching intent according to its "activity" extra ("import" or "map"), loads the given URL and
 * installs a WebViewClient. Each navigation the page makes is intercepted, and the cookie jar is
 * checked. Once a passInfo cookie reports login-end or need-relogin, the import path sends
 * everything back to XiaomiImport2. The map path replays calledUrl in a background request with
 * basic auth and the cookies, and then the activity finishes.
 */
package de.briroto.xiaomi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import unnamed.BaseActivity;

public class VerificationActivity extends BaseActivity {
    /**
     * Values copied from the launching intent in onCreate so the WebViewClient can forward them
     * later; saveCredentials, sendStats and server are filled only on the import path, calledUrl
     * only on the map path.
     */
    public String username;
    public String password;
    public boolean saveCredentials;
    public boolean sendStats;
    public String server;
    public String calledUrl;
    /**
     * Collects the "userId=...; passToken=..." header built from the web cookies; it is emptied
     * after each completed check so a later navigation cannot append a second pair.
     */
    public StringBuilder cookies = new StringBuilder();

    /**
     * Returns the value of the cookie with the given name from a "name=value; ..." string, or null.
     */
    public static String getCookieValue(String cookieString, String name) {
        String cookieValue = null;
        if (TextUtils.isEmpty(cookieString) || TextUtils.isEmpty(name)) {
            return cookieValue;
        }
        // Splits on ';' and takes the first entry whose part before '=' trims to exactly name, so
        // "a=1; userId=42" with name "userId" yields "42", while an entry "xuserId=5" only passes
        // the contains test and is skipped.
        for (String sessionValue : cookieString.split(";")) {
            if (sessionValue.contains(name) && sessionValue.split("=")[0].trim().equals(name)) {
                // The value starts after the first '=' and is not trimmed, so a value that itself
                // contains '=' (for example base64 padding "ab==") is kept whole.
                cookieValue = sessionValue.substring(sessionValue.indexOf("=") + 1);
                break;
            }
        }
        return cookieValue;
    }

    /**
     * Lookups for the two cookies the sign-in step needs; each returns null when its cookie is
     * absent or the string is empty.
     */
    public static String getPassToken(String cookieString) {
        return getCookieValue(cookieString, "passToken");
    }

    public static String getUserId(String cookieString) {
        return getCookieValue(cookieString, "userId");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        final Intent intent = getIntent();
        // Callers must always set the "activity" extra, because equals is called on it directly;
        // its value decides which fields are read here and which branch runs after sign-in.
        if (intent.getStringExtra("activity").equals("import")) {
            username = getIntent().getStringExtra("username");
            password = getIntent().getStringExtra("password");
            saveCredentials = getIntent().getBooleanExtra("save", false);
            sendStats = getIntent().getBooleanExtra("stats", false);
            server = getIntent().getStringExtra("server");
        } else if (intent.getStringExtra("activity").equals("map")) {
            username = getIntent().getStringExtra("username");
            password = getIntent().getStringExtra("password");
            calledUrl = getIntent().getStringExtra("called");
        }
        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        String url2 = intent.getStringExtra("url");
        final String url;
        // A relative path from the server reply is prefixed with the fixed https account host; an
        // absolute http or https URL loads unchanged.
        if (!url2.startsWith("http")) {
            url = "https://account.xiaomi.com" + url2;
        } else {
            url = url2;
        }
        webView.loadUrl(url);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are accepted on API 21 and later, so cookies set by other hosts
        // during sign-in also land in CookieManager, where the client reads them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url2) {
                // Uses the cookies of the URL being opened first, and falls back to those of the
                // start URL when the new one has none or lacks passInfo.
                String cso = CookieManager.getInstance().getCookie(url2);
                if (TextUtils.isEmpty(cso) || !cso.contains("passInfo")) {
                    cso = CookieManager.getInstance().getCookie(url);
                }

                if (!TextUtils.isEmpty(cso)) {
                    if (cso.contains("passInfo")) {
                        // Only a finished (login-end) or rejected (need-relogin) state ends the
                        // flow; the header is built only on login-end with both userId and
                        // passToken present, so need-relogin forwards an empty cookie string.
                        if (cso.contains("login-end") || cso.contains("need-relogin")) {
                            if (cso.contains("login-end") && getUserId(cso) != null && getPassToken(cso) != null) {
                                cookies.append("userId=");
                                try {
                                    // Each value is URL-encoded as UTF-8; Java always supports
                                    // that charset, so the catch only logs.
                                    cookies.append(URLEncoder.encode(getUserId(cso), "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                cookies.append("; passToken=");
                                try {
                                    cookies.append(URLEncoder.encode(getPassToken(cso), "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Import path: XiaomiImport2 receives the cookies together with every
                            // original setting and sends them as its Cookie header on the next
                            // authorization request.
                            if (intent.getStringExtra("activity").equals("import")) {
                                Intent myIntent = new Intent(VerificationActivity.this, XiaomiImport2.class);
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                myIntent.putExtra("cookies", cookies.toString());
                                myIntent.putExtra("username", username);
                                myIntent.putExtra("password", password);
                                myIntent.putExtra("save", saveCredentials);
                                myIntent.putExtra("stats", sendStats);
                                myIntent.putExtra("server", server);
                                overridePendingTransition(0, 0);
                                startActivity(myIntent);
                                overridePendingTransition(0, 0);
                                VerificationActivity.this.finish();
                            }
                            if (intent.getStringExtra("activity").equals("map")) {
                                // Taken before the buffer is cleared below
                                final String cookieHeader = cookies.toString();
                                // The request runs on its own thread because network calls are not
                                // allowed on the main thread; only the response code is read, and
                                // any failure is just printed.
                                new Thread() {
                                    public void run() {
                                        try {

                                            HttpURLConnection connection = (HttpURLConnection) new URL(calledUrl).openConnection();

                                            connection.setRequestProperty("Authorization", "basic " + new String(Base64.encode((username + ":" + password).getBytes(), Base64.NO_WRAP)));
                                            connection.setRequestProperty("Cookie", cookieHeader);
                                            connection.setConnectTimeout(30000);
                                            connection.setReadTimeout(30000);

                                            connection.setInstanceFollowRedirects(true);
                                            connection.getResponseCode();
                                            connection.disconnect();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                                // The activity finishes right away without waiting for the
                                // background request.
                                VerificationActivity.this.finish();

                            }
                            // Clearing the buffer after either branch means each completed sign-in
                            // state starts from an empty header.
                            cookies.setLength(0);
                        }
                    }
                }
                // Every navigation is loaded here by hand and reported as handled, so the cookie
                // check above runs for each page the sign-in visits.
                view.loadUrl(url2);
                return true;
            }
        });
    }
}
