/*
 * The cleanup scheduler contract kept as JSON: which scheduler cleans, how long its last cleanup
 * took and when its next one is due, both in milliseconds.
 */
package org.alfresco.store.data.model;

public class RegisterEntry
{
    private String schedulerId;
    private long lastCleanupDuration;
    private long nextCleanupTimestamp;

    public String getSchedulerId()
    {
        return schedulerId;
    }

    public void setSchedulerId(String schedulerId)
    {
        this.schedulerId = schedulerId;
    }

    public long getLastCleanupDuration()
    {
        return lastCleanupDuration;
    }

    public void setLastCleanupDuration(long lastCleanupDuration)
    {
        this.lastCleanupDuration = lastCleanupDuration;
    }

    public long getNextCleanupTimestamp()
    {
        return nextCleanupTimestamp;
    }

    public void setNextCleanupTimestamp(long nextCleanupTimestamp)
    {
        this.nextCleanupTimestamp = nextCleanupTimestamp;
    }
}
