/*
 * Queues ContentProviderOperations in memory and applies them in one applyBatch call on the
 * contacts authority. ContactOperations fills the queue and uses size() to compute back references
 * for inserts. The caller then runs execute, which empties the queue whether or not the batch
 * succeeds.
 */
package com.chinamobile.icloud.im.sync.platform;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects operations on the contacts provider and applies them as one batch.
 */
public class BatchOperation {

    private final ContentResolver mResolver;

    private final ArrayList<ContentProviderOperation> mOperations;

    public BatchOperation(Context context, ContentResolver resolver) {
        mResolver = resolver;
        mOperations = new ArrayList<ContentProviderOperation>();
    }

    /**
     * Gives the index the next added operation will take, which addContact uses as its back
     * reference.
     */
    public int size() {
        return mOperations.size();
    }

    public void add(ContentProviderOperation cpo) {
        mOperations.add(cpo);
    }

    /**
     * Applies the queued operations and empties the queue. Returns the URIs the inserts gave, in
     * order; updates and deletes give none. A batch the provider refuses fails the sync.
     */
    public List<Uri> execute() {
        List<Uri> resultUris = new ArrayList<Uri>();
        // An empty queue returns an empty list without calling the provider.
        if (mOperations.isEmpty())
            return resultUris;
        try {
            ContentProviderResult[] results = mResolver.applyBatch(ContactsContract.AUTHORITY,
                    mOperations);
            for (ContentProviderResult result : results) {
                // Updates and deletes give a count, not a uri, so the returned list lines up only
                // with the inserts, not with the queued operations.
                if (result.uri != null)
                    resultUris.add(result.uri);
            }
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } catch (OperationApplicationException e) {
            throw new IllegalStateException(e);
        } finally {
            // Because the queue is cleared in finally, a failed batch is dropped and is not run
            // again by the next execute.
            mOperations.clear();
        }
        return resultUris;
    }
}
