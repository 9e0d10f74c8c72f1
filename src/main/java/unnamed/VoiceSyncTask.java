package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the thumbnail cache in step with the voice package list: fetches the thumbnails it lacks,
 * drops those of packages no longer listed, and redraws the list with them.
 */
public class VoiceSyncTask implements Runnable {
    public final DownloadCacheDir cache;
    public final VoiceInfo voiceInfo;
    public final VoicePackageAdapter adapter;

    public VoiceSyncTask(Context context, Handler handler, DownloadCacheDir cache, VoiceInfo voiceInfo, VoicePackageAdapter adapter) {
        this.cache = cache;
        this.voiceInfo = voiceInfo;
        this.adapter = adapter;
    }

    public void run() {
        Set<String> names = new HashSet<String>();
        for (VoicePackage pkg : voiceInfo.getPackages()) {
            if (pkg.thumbnailUrl == null)
                continue;
            String name = "thumb_" + pkg.getSid();
            names.add(name);
            try {
                pkg.thumbnail = BitmapFactory.decodeFile(cache.fetch(pkg.thumbnailUrl, name).getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cache.keepOnly(names);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
