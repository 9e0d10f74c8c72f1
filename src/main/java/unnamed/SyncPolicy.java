/*
 * Sync policy choices, each tied to a string; toString returns that string and fromValue maps it
 * back.
 */
package unnamed;

public enum SyncPolicy {
    ALWAYS("always"),
    WIFI_ONLY("wifi_only"),
    EXCEPTION("exception");

    public final String value;

    private SyncPolicy(String value){
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
    /**
     * Linear search over the values; an unknown or null string returns null.
     */
    public static SyncPolicy fromValue(String v){
        for(SyncPolicy c: SyncPolicy.values()){
            if(c.value.equals(v)){
                return c;
            }
        }
        return null;
    }
}
