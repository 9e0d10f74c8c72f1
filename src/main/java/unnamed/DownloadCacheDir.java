package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * A private directory of downloaded files, each stored under a name of the caller's choice.
 */
public class DownloadCacheDir {
    public final File dir;

    public DownloadCacheDir(File dir) {
        this.dir = dir;
    }

    /**
     * The cached file, downloaded from url first when it is not there yet. A failed download
     * leaves no file behind.
     */
    public File fetch(String url, String name) throws IOException {
        File file = new File(dir, name);
        if (file.exists())
            return file;
        HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
        cn.setConnectTimeout(2000);
        cn.setReadTimeout(2000);
        try (InputStream in = cn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            cn.disconnect();
        }
        return file;
    }

    /**
     * Deletes every file whose name is not in names.
     */
    public void keepOnly(Collection<String> names) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (!names.contains(file.getName()))
                file.delete();
        }
    }
}
