package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The voice package list as the list server sends it: a JSON array of packages.
 */
public class VoiceInfo {
    public List<VoicePackage> packages;

    /**
     * Throws JSONException for anything but an array of packages that each have a sid and a name.
     */
    public static VoiceInfo parse(String json) throws JSONException {
        VoiceInfo info = new VoiceInfo();
        info.packages = new ArrayList<VoicePackage>();
        JSONArray list = new JSONArray(json);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            VoicePackage pkg = new VoicePackage();
            pkg.sid = item.getInt("sid");
            pkg.name = item.getString("name");
            pkg.title = item.optString("title", pkg.name);
            pkg.subtitle = item.optString("subtitle");
            pkg.thumbnailUrl = item.optString("thumbnail", null);
            pkg.previewUrl = item.optString("preview", null);
            pkg.url = item.optString("url");
            pkg.md5 = item.optString("md5");
            pkg.isDefault = item.optBoolean("default");
            pkg.preinstalled = item.optBoolean("preinstalled");
            pkg.useButtonHidden = item.optBoolean("hide_use_button");
            info.packages.add(pkg);
        }
        return info;
    }

    /**
     * A list that was never parsed is empty.
     */
    public void prepare() {
        if (packages == null)
            packages = new ArrayList<VoicePackage>();
    }

    public int getCount() {
        return packages.size();
    }

    public List<VoicePackage> getPackages() {
        return packages;
    }

    public VoicePackage findBySid(int sid) {
        for (VoicePackage pkg : packages) {
            if (pkg.getSid() == sid)
                return pkg;
        }
        return null;
    }
}
