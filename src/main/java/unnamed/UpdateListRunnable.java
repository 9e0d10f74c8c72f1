/*
 * Runs on the main thread after a load. On success it sets the empty placeholder and attaches a
 * new adapter over the loaded items; on failure it posts a spinner stop.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import de.briroto.xiaomi.R;

public class UpdateListRunnable implements Runnable {
    public final HistoryLoader loader;
    public final boolean success;

    public UpdateListRunnable(HistoryLoader loader, boolean success) {
        this.loader = loader;
        this.success = success;
    }


    @Override
    public void run() {
        try {
            if (success){
                // Uses the view captured when the load started, not the fragment's current view.
                if (loader.items.size() > 0){
                    loader.view.findViewById(R.id.history_empty_view).setVisibility(View.INVISIBLE);
                }else {
                    loader.view.findViewById(R.id.history_empty_view).setVisibility(View.VISIBLE);
                }
            }
            if (!success) {
                // Posted rather than run directly, so it runs after the loader's own
                // RefreshDoneRunnable, which is already queued.
                new Handler(Looper.getMainLooper()).post(new StopRefreshRunnable(this));
            } else {
                // A new adapter is created on each success rather than an existing one being
                // notified.
                HistoryAdapter adapter = new HistoryAdapter(loader.items, loader.historyFragment.getContext());
                loader.listView.setAdapter(adapter);
                loader.listView.setVerticalScrollBarEnabled(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
