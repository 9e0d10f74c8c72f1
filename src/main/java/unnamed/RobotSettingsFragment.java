/*
 * Lets the user edit the current robot's name, IP and token and store the edit. onCreateView fills
 * three fields from NavMainActivity.currentRobot. The save button checks the input, updates that
 * same RobotDevice object in place and calls save. save puts the robot back into
 * NavMainActivity.robots and writes the whole list to preferences.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

/**
 * Edits the current robot: name, IP and token (its map account data is on SettingsFragment).
 * Saving writes the robot list back to the "settings" preferences and refreshes the drawer.
 */
public class RobotSettingsFragment extends Fragment {

    /**
     * Set in onCreateView, so field() works only after the view is inflated.
     */
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_robot_settings, container, false);
        // The shared object itself and not a copy, so the setters below change the robot the rest
        // of the app uses.
        final RobotDevice robot = NavMainActivity.currentRobot;
        field(R.id.robot_name).setText(robot.getName());
        field(R.id.robot_ip).setText(robot.getIp());
        field(R.id.robot_token).setText(robot.getToken());

        rootView.findViewById(R.id.robot_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = field(R.id.robot_name).getText().toString().trim();
                String ip = field(R.id.robot_ip).getText().toString().trim();
                // Only name and IP are required; the token is stored as typed, even when empty.
                if (name.isEmpty()) {
                    field(R.id.robot_name).setError(getString(R.string.robot_field_required));
                    return;
                }
                if (ip.isEmpty()) {
                    field(R.id.robot_ip).setError(getString(R.string.robot_field_required));
                    return;
                }
                // The robot is changed only after both checks pass, so invalid input leaves it as
                // it was.
                robot.setName(name);
                robot.setIp(ip);
                robot.setToken(field(R.id.robot_token).getText().toString().trim());
                save((NavMainActivity) getActivity(), robot);
            }
        });
        return rootView;
    }

    /** Writes the robot list with this robot back and refreshes the drawer. */
    public static void save(NavMainActivity activity, RobotDevice robot) {
        // Writes into the slot at MainNavHelper.robotIndex, so that index must point at this
        // robot.
        NavMainActivity.robots.set(MainNavHelper.robotIndex, robot);
        try {
            // Gson serializes the whole list, with the password under "i", and commit writes it
            // before the method goes on.
            activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putString("Robots", CipherUtil.encrypt(new Gson().toJson(NavMainActivity.robots), "CONFIG_ENCRYPTION_KEY"))
                    .commit();
        } catch (Exception e) {
            // The in-memory list already holds the edit; only the preferences and the drawer stay
            // unchanged.
            Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Refreshes the drawer only after the write succeeds, so it shows the new name.
        MainNavHelper.refreshDrawer(activity);
        Toast.makeText(activity, activity.getString(R.string.robot_saved), Toast.LENGTH_SHORT).show();
    }

    public EditText field(int id) {
        return (EditText) rootView.findViewById(id);
    }
}
