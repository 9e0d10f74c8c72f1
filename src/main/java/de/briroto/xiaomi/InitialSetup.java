package de.briroto.xiaomi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;

import unnamed.BaseActivity;
import unnamed.CipherUtil;
import unnamed.RobotDevice;

/**
 * The wizard shown when no robot is stored: takes a robot's name, IP and token, stores it in the
 * robot list and opens the main screen. The cloud import is offered as the other way.
 */
public class InitialSetup extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_setup);
    }

    /**
     * Called when "Save" is pressed. Every empty field is marked and nothing is stored.
     *
     * @param v View that was pressed
     */
    public void save(View v) {
        EditText name = findViewById(R.id.setup_name);
        EditText ip = findViewById(R.id.setup_ip);
        EditText token = findViewById(R.id.setup_token);
        boolean complete = true;
        for (EditText field : new EditText[]{name, ip, token}) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getString(R.string.setup_field_required));
                complete = false;
            }
        }
        if (!complete)
            return;
        // The screen asks for no device id; it stays 0.
        NavMainActivity.currentRobot = new RobotDevice(ip.getText().toString().trim(), name.getText().toString().trim(), token.getText().toString().trim(), 0);
        NavMainActivity.currentRobot.setIndex(NavMainActivity.robots.size());
        NavMainActivity.robots.add(NavMainActivity.currentRobot);
        try {
            getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("Robots", CipherUtil.encrypt(new Gson().toJson(NavMainActivity.robots), "CONFIG_ENCRYPTION_KEY")).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("last_robot", NavMainActivity.robots.size() - 1).commit();
        Intent intent = new Intent(this, NavMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Called when the import button is pressed: the robots come from the cloud account instead.
     *
     * @param v View that was pressed
     */
    public void importRobots(View v) {
        Intent intent = new Intent(this, XiaomiImport.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }
}
