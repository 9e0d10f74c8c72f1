package unnamed;

import android.graphics.Bitmap;

import java.io.File;

/**
 * One entry of the voice package list: what the row shows, where the robot downloads it from, and
 * the preview and thumbnail once they are in the cache.
 */
public class VoicePackage {
    public int sid;
    public String name;
    public String title;
    public String subtitle;
    public String thumbnailUrl;
    public String previewUrl;
    public String url;
    public String md5;
    public boolean isDefault;
    public boolean preinstalled;
    public boolean useButtonHidden;
    public Bitmap thumbnail;
    public File previewFile;

    public int getSid() {
        return sid;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public boolean getDefault() {
        return isDefault;
    }

    public boolean isPreinstalled() {
        return preinstalled;
    }

    public boolean isUseButtonHidden() {
        return useButtonHidden;
    }

    public File getPreviewFile() {
        return previewFile;
    }
}
