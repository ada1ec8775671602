/*
 * Implements every abstract operation as a no-op. Each method returns null, 0 or nothing, so
 * callers on this path get no contacts, groups or names and must cope with null lists and null
 * RawContact results.
 */
package com.chinamobile.icloud.im.sync.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.chinamobile.icloud.im.sync.model.Auth;
import com.chinamobile.icloud.im.sync.model.RawContact;
import com.chinamobile.icloud.im.sync.platform.VCardProperty;

import java.util.List;

/**
 * Empty accessor used below SDK 5; SDK 5 and above use ContactAccessorSdk5.
 */
public class ContactAccessorSdk3_4 extends ContactAccessor {

    /**
     * This overload is not declared in ContactAccessor, so it overrides nothing. Callers that go
     * through the base type reach the three-argument version below instead.
     */
    public List<RawContact> loadContacts(ContentResolver contentResolver) {
        // No-op
        return null;
    }

    @Override
    public void DeleteEmptyGroups(Context context, ContentResolver mContentResolver) {
        // No-op
    }

    /**
     * Returns 0 as the group id, because no group is looked up or created.
     */
    @Override
    public long ensureSampleGroupExists(Context ctx, String title) {
        // No-op
        return 0;
    }

    @Override
    public List<RawContact> getDirtyContacts(ContentResolver cr) {
        // No-op
        return null;
    }

    @Override
    public List<RawContact> loadContactIdsByState(ContentResolver cr, Auth auth) {
        // No-op
        return null;
    }

    @Override
    public RawContact loadContact(ContentResolver mContentResolver, long id) {
        // No-op
        return null;
    }

    @Override
    public RawContact getRawContact(ContentResolver cr, long itemId) {
        // No-op
        return null;
    }

    @Override
    public void loadContact(ContentResolver mContentResolver, RawContact rawContacts) {
        // No-op
    }

    @Override
    public void updateContacts(Context ctx, VCardProperty vcard) {
        // No-op
    }

    @Override
    public void updateStates(ContentResolver cr, VCardProperty result, Auth auth)
            throws RemoteException, OperationApplicationException {
        // No-op
    }

    @Override
    public String getGroupName(ContentResolver cr, long goupId) {
        // No-op
        return null;
    }

    /**
     * Returns null rather than an empty list.
     */
    @Override
    public List<RawContact> loadContacts(ContentResolver cr, int action, Auth auth) {
        // No-op
        return null;
    }

}
