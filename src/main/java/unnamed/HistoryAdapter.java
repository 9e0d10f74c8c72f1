/*
 * Fills a list with one history_row per HistoryItem. Each row shows when the cleaning started, in
 * the phone's date and time format, its duration in whole minutes and its area in whole square
 * metres. Rows handed back by the list are reused instead of inflated again.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.briroto.xiaomi.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * A row per cleaning record: when, how long, how large.
 */
public class HistoryAdapter extends BaseAdapter {
    public final ArrayList<HistoryItem> items;
    public final Context context;

    public HistoryAdapter(ArrayList<HistoryItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.history_row, parent, false);
        HistoryItem item = items.get(position);
        // start is in epoch seconds, and Date takes milliseconds. The long literal keeps the
        // product from overflowing int: 1,600,000,000 × 1000 is far above its limit.
        Date date = new Date(item.start * 1000L);
        ((TextView) row.findViewById(R.id.history_when)).setText(DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date));
        ((TextView) row.findViewById(R.id.history_duration)).setText((item.duration / 60) + " min");
        ((TextView) row.findViewById(R.id.history_area)).setText((item.area / 1000000) + " m²");
        return row;
    }
}
