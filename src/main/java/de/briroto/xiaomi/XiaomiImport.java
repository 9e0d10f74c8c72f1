/*
 * First screen of the account import: it collects the username, password, two option checkboxes
 * and a server region, and passes them to XiaomiImport2. onCreate builds the statistics checkbox
 * label with a clickable "more Information" link. A static flag records in onStop whether the
 * activity was finishing. onResume closes the screen when that flag is set, and onCreate clears
 * it.
 */
package de.briroto.xiaomi;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;

import unnamed.BaseActivity;

public class XiaomiImport extends BaseActivity {
    /**
     * Flag to determine state of import
     */
    public static boolean stopped;

    /**
     * Called when "Next" button is pressed
     *
     * @param v View that was pressed
     */
    public void next(View v) {
        // Proceeds only when both text fields are non-empty; otherwise the button press does
        // nothing.
        if (!((TextView) findViewById(R.id.editText)).getText().toString().isEmpty() && !((TextView) findViewById(R.id.editText2)).getText().toString().isEmpty()) {
            Intent myIntent = new Intent(this, XiaomiImport2.class);
            myIntent.putExtra("username", ((TextView) findViewById(R.id.editText)).getText().toString());
            myIntent.putExtra("password", ((TextView) findViewById(R.id.editText2)).getText().toString());
            myIntent.putExtra("save", ((AppCompatCheckBox) findViewById(R.id.mapsave)).isChecked());
            myIntent.putExtra("stats", ((AppCompatCheckBox) findViewById(R.id.statsub)).isChecked());
            String server;
            // Maps the spinner position to a server code, so this table depends on the order of
            // the spinner entries: position 5 gives "us", 3 gives "de", positions 1, 4, 7, 8 and
            // 10 all give "sg", and 0 or any unlisted position falls back to "cn".
            switch (((AppCompatSpinner) findViewById(R.id.serverselect)).getSelectedItemPosition()) {
                case 9:
                    server = "ru";
                    break;
                case 5:
                    server = "us";
                    break;
                case 2:
                    server = "tw";
                    break;
                case 1:
                case 4:
                case 7:
                case 8:
                case 10:
                    server = "sg";
                    break;
                case 6:
                    server = "in";
                    break;
                case 3:
                    server = "de";
                    break;
                default:
                    server = "cn";
                    break;
            }
            myIntent.putExtra("server", server);
            // The no-animation flag and the zero transitions make the switch to the next screen
            // look instant, and finishing here takes this screen off the back stack.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(myIntent);
            overridePendingTransition(0, 0);
            XiaomiImport.this.finish();
            overridePendingTransition(0, 0);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiaomi_import);
        // Cleared on every fresh start so a flag left by an earlier instance does not close this
        // one in onResume.
        stopped = false;
        AppCompatCheckBox appCompatCheckBox = findViewById(R.id.statsub);
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View textView) {
                // On API 19 and later, cancelPendingInputEvents drops queued input on the checkbox
                // so tapping the link opens the page without also counting as a press.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    textView.cancelPendingInputEvents();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/dustcloud/wiki/Statistic-collection"));
                startActivity(browserIntent);
            }

            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                textPaint.setUnderlineText(true);
            }
        };
        SpannableString spannableString = new SpannableString("(more Information)");
        // The span covers the whole "(more Information)" text, and updateDrawState above
        // underlines it like a link.
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // expandTemplate puts the spannable in place of ^1 and keeps its span; the movement method
        // set next is what lets the checkbox text react to taps on the span.
        appCompatCheckBox.setText(TextUtils.expandTemplate("Submit anonymous device statistics once to the Dustcloud Developers ^1", spannableString));
        appCompatCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

    }

    public void onResume() {
        super.onResume();
        if (stopped) {
            this.finish();
        }
    }

    public void onStop() {
        super.onStop();
        // Set to true only when this stop comes from finishing; a stop caused by leaving the app
        // leaves the flag false, so returning does not close the screen.
        stopped = isFinishing();
    }
}
