package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Fetches previews one after another into its cache and hands each to the adapter, which plays it
 * if that row is still waiting for it. Ends when interrupted.
 */
public class VoicePackageDownloader extends Thread {
    public final DownloadCacheDir cache;
    public final VoicePackageAdapter adapter;
    public final LinkedBlockingQueue<VoicePackage> requests = new LinkedBlockingQueue<VoicePackage>();

    public VoicePackageDownloader(Context context, Handler handler, DownloadCacheDir cache, VoiceInfo voiceInfo, VoicePackageAdapter adapter) {
        this.cache = cache;
        this.adapter = adapter;
    }

    public void requestPreview(VoicePackage pkg) {
        requests.add(pkg);
    }

    public void run() {
        while (true) {
            final VoicePackage pkg;
            try {
                pkg = requests.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                pkg.previewFile = cache.fetch(pkg.previewUrl, "preview_" + pkg.getSid());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without a file the adapter resets the row to its play icon.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    adapter.onPreviewDownloaded(pkg.getSid());
                }
            });
        }
    }
}
