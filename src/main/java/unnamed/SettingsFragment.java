/*
 * Builds the settings screen from the fragment_settings layout and binds it to the private
 * "settings" preferences and to NavMainActivity.currentRobot. The three check boxes and the theme
 * spinner read their start values from the preferences and commit each change at once. The account
 * inputs are filled from the robot's getters when the view is created, and they are written back
 * to the robot only when the save button is pressed. bindSwitch is the shared binder for the check
 * boxes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import java.util.Arrays;
import java.util.List;

/**
 * The app settings in the "settings" preferences: confirm before start, notifications, English
 * language and the theme. Each change is stored at once; language and theme apply at next start.
 * Below them the current robot's map account data: cloud server, mode, custom map URL, user name
 * and password, stored with the robot list by its save button.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Kept final so that the listeners created below can still write to these preferences
        // after this method has returned.
        final SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Notifications default to true and the other two to false, so an empty preferences file
        // shows only notifications as on.
        bindSwitch((CheckBox) rootView.findViewById(R.id.settings_verify_start), settings, "verify_start", false);
        bindSwitch((CheckBox) rootView.findViewById(R.id.settings_notifications), settings, "notifications", true);
        bindSwitch((CheckBox) rootView.findViewById(R.id.settings_forceenglish), settings, "forceenglish", false);

        Spinner theme = (Spinner) rootView.findViewById(R.id.settings_theme);
        // The stored int is used directly as the spinner position, so it has to stay within the
        // spinner's entries; an unset key selects the first one.
        theme.setSelection(settings.getInt("theme", 0));
        theme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored as it is and later indexes ThemeSetter.THEMES, so the
                // spinner entries must stay in the same order as that array.
                settings.edit().putInt("theme", position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A null currentRobot fails at the first getter below, so a robot must be selected before
        // this screen is built.
        final RobotDevice robot = NavMainActivity.currentRobot;
        // Both showing and saving map between spinner position and stored value through this one
        // list, so its order must match the spinner entries.
        final List<String> servers = Arrays.asList(getResources().getStringArray(R.array.robot_server_values));
        final Spinner server = (Spinner) rootView.findViewById(R.id.robot_server);
        final EditText mode = (EditText) rootView.findViewById(R.id.robot_mode);
        final EditText customUrl = (EditText) rootView.findViewById(R.id.robot_custom_url);
        final EditText username = (EditText) rootView.findViewById(R.id.robot_username);
        final EditText password = (EditText) rootView.findViewById(R.id.robot_password);
        // An unknown server shows as the first entry, "not set".
        server.setSelection(Math.max(0, servers.indexOf(robot.getServer())));
        mode.setText(robot.getMode());
        customUrl.setText(robot.getCustomUrl());
        username.setText(robot.getUsername());
        password.setText(robot.getPassword());
        rootView.findViewById(R.id.settings_account_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is mapped back through the same list, so choosing the first entry
                // stores the first value rather than keeping the old server.
                robot.setServer(servers.get(server.getSelectedItemPosition()));
                // Mode and URL are trimmed, while the user name and password are stored exactly as
                // typed, so spaces in a password are kept.
                robot.setMode(mode.getText().toString().trim());
                robot.setCustomUrl(customUrl.getText().toString().trim());
                robot.setUsername(username.getText().toString());
                robot.setPassword(password.getText().toString());
                // Persisting is left to RobotSettingsFragment.save; the cast requires this
                // fragment to be hosted by NavMainActivity.
                RobotSettingsFragment.save((NavMainActivity) getActivity(), robot);
            }
        });
        return rootView;
    }

    /**
     * Sets the box from the stored value, or from defaultValue when the key is unset, and from
     * then on commits each toggle under key right away.
     */
    public static void bindSwitch(CheckBox box, final SharedPreferences settings, final String key, boolean defaultValue) {
        box.setChecked(settings.getBoolean(key, defaultValue));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.edit().putBoolean(key, isChecked).commit();
            }
        });
    }
}
