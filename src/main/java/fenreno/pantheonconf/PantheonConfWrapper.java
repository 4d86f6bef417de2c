/*
 * Holds one property's unsubstituted value with two timestamps: lastFetched, the time it was read,
 * which drives refresh and expiry, and lastUpdated, the source file's modification time, or 0 when
 * read from the classpath.
 */
package fenreno.pantheonconf;

import java.io.Serializable;

public class PantheonConfWrapper implements Serializable {

    private String rawValue;
    private long lastUpdated;
    private long lastFetched;

    public String getRawValue() {
        return rawValue;
    }

    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
    }

    long getLastUpdated() {
        return lastUpdated;
    }

    void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    long getLastFetched() {
        return lastFetched;
    }

    void setLastFetched(long lastFetched) {
        this.lastFetched = lastFetched;
    }

}
