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
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import de.briroto.xiaomi.R;

/**
 * The app settings in the "settings" preferences: confirm before start, notifications, English
 * language and the theme. Each change is stored at once; language and theme apply at next start.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        final SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        bindSwitch((CheckBox) rootView.findViewById(R.id.settings_verify_start), settings, "verify_start", false);
        bindSwitch((CheckBox) rootView.findViewById(R.id.settings_notifications), settings, "notifications", true);
        bindSwitch((CheckBox) rootView.findViewById(R.id.settings_forceenglish), settings, "forceenglish", false);

        Spinner theme = (Spinner) rootView.findViewById(R.id.settings_theme);
        theme.setSelection(settings.getInt("theme", 0));
        theme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                settings.edit().putInt("theme", position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return rootView;
    }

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
