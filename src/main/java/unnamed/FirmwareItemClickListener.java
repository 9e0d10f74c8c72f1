/*
 * Handles taps on the firmware list. A row not marked active opens a cancelable confirmation
 * dialog, and its OK button passes the row position to ConfirmUpdateClickListener.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import de.briroto.xiaomi.R;

public class FirmwareItemClickListener implements AdapterView.OnItemClickListener {

    public final FirmwareFragment firmwareFragment;

    public FirmwareItemClickListener(FirmwareFragment firmwareFragment) {

        this.firmwareFragment = firmwareFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows ending in the active suffix that FirmwareFragment appends are the running firmware
        // and get no dialog. The position is passed on unchanged, so it must still index the
        // fragment's arrays when OK is pressed.
        if (!parent.getItemAtPosition(position).toString().endsWith(" (" + firmwareFragment.getResources().getString(R.string.active) + ")")) {
            try {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(firmwareFragment.getContext());
                alertBuilder.setTitle("Update");
                alertBuilder.setMessage(firmwareFragment.getString(R.string.confirm_update) + " " + parent.getItemAtPosition(position).toString());
                alertBuilder.setCancelable(true);
                alertBuilder.setPositiveButton("OK", new ConfirmUpdateClickListener(this, position));
                alertBuilder.setNegativeButton("Cancel", null);
                alertBuilder.create().show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
