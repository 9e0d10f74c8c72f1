/*
 * Holds an analytics tracker's URL, numeric id and name, and creates DeviceSession objects from
 * them. The constructor only checks that the URL parses and rethrows MalformedURLException as
 * RuntimeException. Equality and hashing cover url, id and name but not baseUrl.
 */
package unnamed;

import java.net.MalformedURLException;
import java.net.URL;

public class TrackerConfig {

    public String baseUrl;
    public String url;
    public int trackerId;
    public String name;

    public TrackerConfig(String trackerUrl, int trackerId, String name) {
        try {
            new URL(trackerUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        this.url = trackerUrl;
        this.trackerId = trackerId;
        this.name = name;
    }

    public static TrackerConfig create(String trackerURL, int trackerId) {
        return new TrackerConfig(trackerURL, trackerId, "Default Tracker");
    }

    public DeviceSession createSession(ClientConfig clientConfig) {
        if (baseUrl == null) {
            this.baseUrl = String.format("https://%s/", clientConfig.getContext().getPackageName());
        }
        return new DeviceSession(clientConfig, this);
    }


    public String getUrl() {
        return url;
    }


    public String getBaseUrl() {
        return baseUrl;
    }

    public int getId() {
        return trackerId;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TrackerConfig.class != o.getClass()) return false;
        TrackerConfig that = (TrackerConfig) o;
        return trackerId == that.trackerId &&
                this.url.equals(that.url) &&
                this.name.equals(that.name);
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares with the usual 31 multiplier, so
        // equal configs hash alike.
        int result = this.url.hashCode();
        result = 31 * result + trackerId;
        result = 31 * result + name.hashCode();
        return result;
    }
}
