/*
 * Positive-button handler of the update confirmation dialog. It keeps the chosen list position and
 * starts an UpdateTask for that row on a new thread, off the main thread.
 */
package unnamed;

import android.content.DialogInterface;

public class ConfirmUpdateClickListener implements DialogInterface.OnClickListener {

    public final FirmwareItemClickListener itemListener;
    public final int position;

    public ConfirmUpdateClickListener(FirmwareItemClickListener itemListener, int position) {

        this.itemListener = itemListener;
        this.position = position;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        new Thread(new UpdateTask(this)).start();
    }
}
