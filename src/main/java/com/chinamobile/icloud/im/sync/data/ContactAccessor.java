/*
 * Picks one platform-specific contact accessor, creates it once and caches it, and adds a shared
 * count of local raw contacts. getInstance chooses a class name from the SDK level, creates that
 * class by reflection on the first call, and returns the same object on every later call.
 * Subclasses implement the abstract operations for loading, updating, state and groups.
 * getLocalContactsCount builds a selection whose number of placeholders depends on isMeiZu, so the
 * clause and its argument array must stay the same length.
 */
package com.chinamobile.icloud.im.sync.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.chinamobile.icloud.im.sync.model.Auth;
import com.chinamobile.icloud.im.sync.model.RawContact;
import com.chinamobile.icloud.im.sync.platform.VCardProperty;

import java.util.List;

/**
 * Helps access the contact data API.
 */
public abstract class ContactAccessor {

    /**
     * Set on the first successful getInstance call and reused after that.
     */
    private static ContactAccessor sInstance;

    /**
     * Returns the ContactAccessor appropriate for the current API level.
     */
    public static ContactAccessor getInstance() {
        if (sInstance == null) {
            String className;
            // Build.VERSION.SDK is a string, so it is parsed before the comparison. Levels 3 and 4
            // get the Sdk3_4 class, and 5 or higher get the Sdk5 class.
            if (Integer.parseInt(Build.VERSION.SDK) < 5) {
                className = "com.chinamobile.icloud.im.sync.data.ContactAccessorSdk3_4";
            } else {
                className = "com.chinamobile.icloud.im.sync.data.ContactAccessorSdk5";
            }
            try {
                // Loading by name links only the chosen subclass. asSubclass fails if the named
                // class does not extend ContactAccessor.
                Class<? extends ContactAccessor> clazz =
                        Class.forName(className).asSubclass(ContactAccessor.class);
                sInstance = clazz.newInstance();
            } catch (Exception e) {
                // Any failure is wrapped here, such as a missing class, a wrong type or no public
                // no-argument constructor. sInstance then stays null, so the next call tries
                // again.
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    /**
     * Loads contacts from the Contacts DB.
     */
    public abstract List<RawContact> loadContacts(ContentResolver mContentResolver, int action,
            Auth auth);

    public abstract RawContact loadContact(ContentResolver mContentResolver, long id);

    public abstract void loadContact(ContentResolver mContentResolver, RawContact rawContacts);

    public abstract void updateContacts(Context ctx, VCardProperty contacts);

    public abstract void updateStates(ContentResolver cr, VCardProperty result, Auth auth)
            throws RemoteException, OperationApplicationException;

    public abstract List<RawContact> loadContactIdsByState(ContentResolver cr, Auth auth);

    public abstract void DeleteEmptyGroups(Context context, ContentResolver resolver);

    public abstract String getGroupName(ContentResolver cr, long goupId);

    public abstract long ensureSampleGroupExists(Context ctx, String title);

    public abstract List<RawContact> getDirtyContacts(ContentResolver cr);

    public abstract RawContact getRawContact(ContentResolver cr, long itemId);

    public int getLocalContactsCount(Context mContext) {
        // 统计未删除的本地联系人，排除SIM卡等账户类型（魅族机型不排除DeviceOnly）
        String account_type1 = "com.anddroid.contacts.sim";
        String account_type2 = "com.card.contacts";
        String account_type3 = "vnd.sec.contact.sim";
        String account_type4 = "DeviceOnly";
        // On non-Meizu devices the clause ends with four account_type<>? tests, and on Meizu with
        // three, because DeviceOnly is not excluded there. Rows with a NULL account_type are
        // always counted.
        String SELECTION = new StringBuilder().append(
                "deleted=0 AND (account_type IS NULL OR (account_type<>? AND account_type<>? AND account_type<>?")
                .append(isMeiZu() ? "" : " AND account_type<>?").append("))").toString();
        String[] SELECTION_ARGS = null;
        // The array must match the placeholder count built above. Both places call isMeiZu, which
        // depends only on Build.MODEL, so the two results agree.
        if (isMeiZu()) {
            SELECTION_ARGS = new String[] {
                    account_type1, account_type2, account_type3
            };
        } else {
            SELECTION_ARGS = new String[] {
                    account_type1, account_type2, account_type3, account_type4
            };
        }

        // The projection is null because only the row count is read.
        Cursor c = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, SELECTION,
                SELECTION_ARGS, null);
        int count = 0;
        // A null cursor leaves the count at 0.
        if (null != c) {
            count = c.getCount();
            c.close();
        }
        return count;

    }

    /**
     * Matches only the exact, case-sensitive model strings "M9" and "MX".
     */
    public boolean isMeiZu() {
        if (Build.MODEL.equals("M9") || Build.MODEL.equals("MX")) {
            return true;
        } else {
            return false;
        }
    }
}
