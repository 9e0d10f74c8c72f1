/*
 * Inflates the about layout and fills in the app's name and a version line. The version comes from
 * TamperGuard.getVersion for the hosting activity.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.briroto.xiaomi.R;

/**
 * Shows the app's name and version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to its
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        ((TextView) rootView.findViewById(R.id.about_name)).setText(getString(R.string.app_name));
        ((TextView) rootView.findViewById(R.id.about_version)).setText(getString(R.string.about_version, TamperGuard.getVersion(getActivity())));
        return rootView;
    }
}
