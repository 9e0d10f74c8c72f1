package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import java.util.Arrays;
import java.util.List;

/**
 * Edits the current robot: name, IP, token, cloud server, mode, custom map URL and account. Saving
 * writes the robot list back to the "settings" preferences and refreshes the drawer.
 */
public class RobotSettingsFragment extends Fragment {

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_robot_settings, container, false);
        final RobotDevice robot = NavMainActivity.lastPc;
        final List<String> servers = Arrays.asList(getResources().getStringArray(R.array.robot_server_values));
        field(R.id.robot_name).setText(robot.getName());
        field(R.id.robot_ip).setText(robot.getIp());
        field(R.id.robot_token).setText(robot.getToken());
        // An unknown server shows as the first entry, "not set".
        ((Spinner) rootView.findViewById(R.id.robot_server)).setSelection(Math.max(0, servers.indexOf(robot.getServer())));
        field(R.id.robot_mode).setText(robot.getMode());
        field(R.id.robot_custom_url).setText(robot.getCustomUrl());
        field(R.id.robot_username).setText(robot.getUsername());
        field(R.id.robot_password).setText(robot.getPassword());

        rootView.findViewById(R.id.robot_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = field(R.id.robot_name).getText().toString().trim();
                String ip = field(R.id.robot_ip).getText().toString().trim();
                if (name.isEmpty()) {
                    field(R.id.robot_name).setError(getString(R.string.robot_field_required));
                    return;
                }
                if (ip.isEmpty()) {
                    field(R.id.robot_ip).setError(getString(R.string.robot_field_required));
                    return;
                }
                robot.setName(name);
                robot.setIp(ip);
                robot.setToken(field(R.id.robot_token).getText().toString().trim());
                robot.setServer(servers.get(((Spinner) rootView.findViewById(R.id.robot_server)).getSelectedItemPosition()));
                robot.setMode(field(R.id.robot_mode).getText().toString().trim());
                robot.setCustomUrl(field(R.id.robot_custom_url).getText().toString().trim());
                robot.setUsername(field(R.id.robot_username).getText().toString());
                robot.setPassword(field(R.id.robot_password).getText().toString());
                NavMainActivity.pcEntries.set(MainNavHelper.robotIndex, robot);
                try {
                    getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                            .putString("Robots", CipherUtil.encrypt(new Gson().toJson(NavMainActivity.pcEntries), "CONFIG_ENCRYPTION_KEY"))
                            .commit();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }
                MainNavHelper.refreshDrawer((NavMainActivity) getActivity());
                Toast.makeText(getActivity(), getString(R.string.robot_saved), Toast.LENGTH_SHORT).show();
            }
        });
        return rootView;
    }

    public EditText field(int id) {
        return (EditText) rootView.findViewById(id);
    }
}
