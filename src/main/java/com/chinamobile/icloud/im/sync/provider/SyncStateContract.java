/*
 * Holds the two content URIs of SyncStateProvider's tables; they share one authority and differ
 * only in path.
 */
package com.chinamobile.icloud.im.sync.provider;

import android.net.Uri;

/**
 * The content URIs of SyncStateProvider (authority "com.chinamobile.icloud.im.sync").
 */
public final class SyncStateContract {

    /**
     * Never instantiated; the class only groups the URI constants.
     */
    private SyncStateContract() {
    }

    /** One row per synced raw contact and user: raw_contact_id, server_id, version, userid. */
    public static final class SyncState {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.chinamobile.icloud.im.sync/syncstate");
    }

    /** The version of every contact group at the last sync (_id, version). */
    public static final class GroupState {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.chinamobile.icloud.im.sync/groupstate");
    }
}
