/*
 * Shows the account server's captcha image for the username passed in by the previous screen, then
 * moves on to XiaomiImport2. onCreate starts a CaptchaLoader that fetches the image off the main
 * thread. next() forwards every extra it received, adds the typed answer as "captcha", and closes
 * this screen without animation.
 */
package de.briroto.xiaomi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.BaseActivity;
import unnamed.CaptchaLoader;

public class XiaomiImportCaptcha extends BaseActivity {

    /**
     * Called when "Next" button is pressed: asks the account server again, with the captcha's answer
     *
     * @param v View that was pressed
     */
    public void next(View v) {
        Intent myIntent = new Intent(this, XiaomiImport2.class);
        // Copies all of the incoming intent's extras, including "username", so XiaomiImport2 gets
        // everything the previous screen sent.
        myIntent.putExtras(getIntent());
        myIntent.putExtra("captcha", ((TextView) findViewById(R.id.captcha_text)).getText().toString());
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(myIntent);
        overridePendingTransition(0, 0);
        XiaomiImportCaptcha.this.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiaomi_import_captcha);
        try {
            // The username is URL-encoded so that characters such as spaces or & cannot break the
            // query string. The checked UnsupportedEncodingException must be caught even though
            // UTF-8 is always available.
            new CaptchaLoader(this, findViewById(R.id.captcha_image), "https://xiaomi.app-api.example/captcha.php?n=" + URLEncoder.encode(getIntent().getStringExtra("username"), "UTF-8")).execute();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
