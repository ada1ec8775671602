/*
 * Holds the record of one sync run: its direction, its outcome, and the counts of items added,
 * updated and deleted locally and in the cloud. SyncLogColumns names the database columns that
 * store it, and fromCursor reads a row back. fromCursor looks up each column's index in a
 * name-to-index map supplied by the caller and copies only the columns present, so a query may
 * select any subset of them.
 */
package com.dorvonor.mmeeting.entity;

import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.Calendar;
import java.util.Map;

/**
 * @ClassName: SyncLog
 */

public class SyncLog {
    /**
     * Values stored in result. When the result column is absent, the field stays 0, which reads as
     * SYNC_FAILED.
     */
    public static final int SYNC_FAILED = 0;
    public static final int SYNC_SUCCEEDED = 1;

    /**
     * Values stored in type. 0, the default when the column is absent, reads as TYPE_DOWNLOAD.
     */
    public static final int TYPE_DOWNLOAD = 0;
    public static final int TYPE_UPLOAD = 1;
    public static final int TYPE_MERGE = 2;

    private int id;
    /**
     * Null unless it is set or read from a row that has the time column.
     */
    private Calendar time;
    private int type;
    private int result;
    /**
     * Counts of items changed on the device side; the cloud* fields hold the same counts for the
     * server side.
     */
    private int localAdded;
    private int localUpdated;
    private int localDeleted;
    private int cloudAdded;
    private int cloudUpdated;
    private int cloudDeleted;

    @Override
    public String toString() {
        return "SyncLog [id=" + id + ", time=" + time + ", type=" + type + ", result=" + result
                + ", localAdded=" + localAdded + ", localUpdated=" + localUpdated
                + ", localDeleted=" + localDeleted + ", cloudAdded=" + cloudAdded
                + ", cloudUpdated=" + cloudUpdated + ", cloudDeleted=" + cloudDeleted + "]";
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final Calendar getTime() {
        return time;
    }

    public final void setTime(Calendar time) {
        this.time = time;
    }

    public final int getResult() {
        return result;
    }

    public final void setResult(int result) {
        this.result = result;
    }

    public final int getLocalAdded() {
        return localAdded;
    }

    public final void setLocalAdded(int localAdded) {
        this.localAdded = localAdded;
    }

    public final int getLocalUpdated() {
        return localUpdated;
    }

    public final void setLocalUpdated(int localUpdated) {
        this.localUpdated = localUpdated;
    }

    public final int getLocalDeleted() {
        return localDeleted;
    }

    public final void setLocalDeleted(int localDeleted) {
        this.localDeleted = localDeleted;
    }

    public final int getCloudAdded() {
        return cloudAdded;
    }

    public final void setCloudAdded(int cloudAdded) {
        this.cloudAdded = cloudAdded;
    }

    public final int getCloudUpdated() {
        return cloudUpdated;
    }

    public final void setCloudUpdated(int cloudUpdated) {
        this.cloudUpdated = cloudUpdated;
    }

    public final int getCloudDeleted() {
        return cloudDeleted;
    }

    public final void setCloudDeleted(int cloudDeleted) {
        this.cloudDeleted = cloudDeleted;
    }

    /**
     * Unlike the other accessors, getType and setType are not final, so a subclass may override
     * them.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
    
    /**
     * Column names for the sync log table. _ID comes from BaseColumns and is the key fromCursor
     * uses for id.
     */
    public static class SyncLogColumns implements BaseColumns {
        public static final String TIME = "time";
        public static final String TYPE = "type";
        public static final String RESULT = "result";
        public static final String LOCAL_ADDED = "local_added";
        public static final String LOCAL_UPDATED = "local_updated";
        public static final String LOCAL_DELETED = "local_deleted";
        public static final String CLOUD_ADDED = "cloud_added";
        public static final String CLOUD_UPDATED = "cloud_updated";
        public static final String CLOUD_DELETED = "cloud_deleted";
    }

    /**
     * c must already be positioned on a row. With fieldMap {"_id"→0, "time"→1}, only id and time
     * are set and every count stays 0.
     */
    public static SyncLog fromCursor(Cursor c, Map<String, Integer> fieldMap) {
        SyncLog syncLog = new SyncLog();

        Integer idIdx = fieldMap.get(BaseColumns._ID);
        Integer typeIdx = fieldMap.get(SyncLog.SyncLogColumns.TYPE);
        Integer timeIdx = fieldMap.get(SyncLogColumns.TIME);
        Integer resultIdx = fieldMap.get(SyncLogColumns.RESULT);
        Integer localAddedIdx = fieldMap.get(SyncLogColumns.LOCAL_ADDED);
        Integer localUpdatedIdx = fieldMap.get(SyncLogColumns.LOCAL_UPDATED);
        Integer localDeletedIdx = fieldMap.get(SyncLogColumns.LOCAL_DELETED);
        Integer cloudAddedIdx = fieldMap.get(SyncLogColumns.CLOUD_ADDED);
        Integer cloudUpdatedIdx = fieldMap.get(SyncLogColumns.CLOUD_UPDATED);
        Integer cloudDeletedIdx = fieldMap.get(SyncLogColumns.CLOUD_DELETED);

        // A field is read only when its column is in the map. A null index is skipped, because
        // unboxing it for the cursor call would throw NullPointerException.
        if (idIdx != null) {
            syncLog.setId(c.getInt(idIdx));
        }
        if (typeIdx != null) {
            syncLog.setType(c.getInt(typeIdx));
        }
        if (timeIdx != null) {
            // The column holds epoch milliseconds, which are placed in a Calendar for the device's
            // default time zone and locale.
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(c.getLong(timeIdx));
            syncLog.setTime(time);
        }

        if (resultIdx != null) {
            syncLog.setResult(c.getInt(resultIdx));
        }

        if (localAddedIdx != null) {
            syncLog.setLocalAdded(c.getInt(localAddedIdx));
        }

        if (localUpdatedIdx != null) {
            syncLog.setLocalUpdated(c.getInt(localUpdatedIdx));
        }

        if (localDeletedIdx != null) {
            syncLog.setLocalDeleted(c.getInt(localDeletedIdx));
        }

        if (cloudAddedIdx != null) {
            syncLog.setCloudAdded(c.getInt(cloudAddedIdx));
        }

        if (cloudUpdatedIdx != null) {
            syncLog.setCloudUpdated(c.getInt(cloudUpdatedIdx));
        }

        if (cloudDeletedIdx != null) {
            syncLog.setCloudDeleted(c.getInt(cloudDeletedIdx));
        }

        return syncLog;
    }
}
