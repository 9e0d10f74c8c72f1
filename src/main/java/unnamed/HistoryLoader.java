/*
 * Worker-thread body for a history refresh: it calls the fragment's loadHistory with the shared
 * list, then posts the list update and the spinner stop to the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class HistoryLoader implements Runnable {
    public final HistoryFragment historyFragment;
    public final ArrayList<HistoryItem> items;
    public final View view;
    public final ListView listView;

    public HistoryLoader(HistoryFragment historyFragment, ArrayList<HistoryItem> items, View view, ListView listView) {
        this.historyFragment = historyFragment;
        this.items = items;
        this.view = view;
        this.listView = listView;
    }

    @Override
    public void run(){
        try{
            boolean success = this.historyFragment.loadHistory(this.items);
            // Posts run in order on the main looper, so the adapter is set before the spinner
            // stops. success tells UpdateListRunnable whether to build an adapter.
            new Handler(Looper.getMainLooper()).post(new UpdateListRunnable(this, success));
            new Handler(Looper.getMainLooper()).post(new RefreshDoneRunnable(this));
        }catch(Exception ex){
            // Any exception in this body still stops the spinner.
            new Handler(Looper.getMainLooper()).post(new RefreshFailedRunnable(this));
        }
    }
}
