/*
 * Turns RawContact models into provider operations queued on a BatchOperation; nothing is applied
 * until the caller runs execute. addContact inserts a raw contact and its data rows, linked by
 * back reference. updateContact deletes all non-photo data rows of an existing raw contact and
 * reinserts them in the same batch. deleteContact removes the raw contact. dataRows is the shared
 * mapping from kinds to DATA columns. Group rows call ContactAccessor while the rows are built,
 * outside the batch.
 */
package com.chinamobile.icloud.im.sync.platform;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Identity;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.chinamobile.icloud.im.sync.data.ContactAccessor;
import com.chinamobile.icloud.im.sync.model.EmailKind;
import com.chinamobile.icloud.im.sync.model.EventKind;
import com.chinamobile.icloud.im.sync.model.GroupMembershipKind;
import com.chinamobile.icloud.im.sync.model.IdentityKind;
import com.chinamobile.icloud.im.sync.model.ImKind;
import com.chinamobile.icloud.im.sync.model.NoteKind;
import com.chinamobile.icloud.im.sync.model.OrganizationKind;
import com.chinamobile.icloud.im.sync.model.PhoneKind;
import com.chinamobile.icloud.im.sync.model.RawContact;
import com.chinamobile.icloud.im.sync.model.RelationKind;
import com.chinamobile.icloud.im.sync.model.SipAddressKind;
import com.chinamobile.icloud.im.sync.model.StructuredNameKind;
import com.chinamobile.icloud.im.sync.model.StructuredPostalKind;
import com.chinamobile.icloud.im.sync.model.WebsiteKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues the provider operations that add, replace and delete raw contacts as the server orders.
 * Data rows are written in the columns ContactAccessorSdk5.loadContact reads back. The operations
 * are made as the sync adapter, so they do not mark the contacts dirty.
 */
public class ContactOperations {

    /**
     * Queues one raw contact insert, then its data rows, which refer back to it.
     */
    public static void addContact(Context context, RawContact rawContact,
            BatchOperation batchOperation) {
        // The raw contact insert will sit at this index, so each data row's RAW_CONTACT_ID
        // back-references it. E.g. with 3 operations already queued, the raw contact is at index 3
        // and its rows refer to result 3.
        int backReference = batchOperation.size();
        ContentProviderOperation.Builder builder = newInsertCpo(RawContacts.CONTENT_URI);
        // A server id of 0 or below leaves SOURCE_ID unset; a positive id is stored as its decimal
        // string.
        if (rawContact.getServerContactId() > 0)
            builder.withValue(RawContacts.SOURCE_ID,
                    String.valueOf(rawContact.getServerContactId()));
        // The raw contact must be queued before its rows, because a back reference can only point
        // at an earlier operation.
        batchOperation.add(builder.build());
        for (ContentValues values : dataRows(context, rawContact)) {
            batchOperation.add(newInsertCpo(Data.CONTENT_URI).withValues(values)
                    .withValueBackReference(Data.RAW_CONTACT_ID, backReference).build());
        }
    }

    /**
     * Replaces the data rows of the raw contact getContactId() with those of rawContact. Photos,
     * which are not synced, stay.
     */
    public static void updateContact(Context context, RawContact rawContact,
            BatchOperation batchOperation) {
        // Works on the existing raw contact id; rawContact's server id is not written here, so
        // SOURCE_ID stays as it was.
        long rawContactId = rawContact.getContactId();
        // The delete is queued before the inserts and applyBatch runs operations in order, so the
        // new rows are not removed by it. Photo rows are kept by the mime type test.
        batchOperation.add(newDeleteCpo(Data.CONTENT_URI, true, true)
                .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "<>?",
                        new String[] {
                                String.valueOf(rawContactId), Photo.CONTENT_ITEM_TYPE
                        }).build());
        for (ContentValues values : dataRows(context, rawContact)) {
            // Here the id is already known, so it is set as a plain value instead of a back
            // reference.
            batchOperation.add(newInsertCpo(Data.CONTENT_URI).withValues(values)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId).build());
        }
    }

    public static void deleteContact(Context context, long rawContactId,
            BatchOperation batchOperation) {
        // Always runs as the sync adapter with yield allowed. The id is appended to the raw
        // contacts URI, so only that one raw contact is targeted.
        batchOperation.add(newDeleteCpo(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), true, true)
                .build());
    }

    /**
     * A delete; as the sync adapter it removes rows for good instead of marking them deleted.
     */
    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri,
            boolean isSyncOperation, boolean isYieldAllowed) {
        // isYieldAllowed lets applyBatch end a transaction and yield the database at this
        // operation.
        return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri,
                isSyncOperation)).withYieldAllowed(isYieldAllowed);
    }

    private static ContentProviderOperation.Builder newInsertCpo(Uri uri) {
        // Inserts are always made as the sync adapter; unlike deletes, they have no flag for it.
        return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri, true));
    }

    private static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {
        if (isSyncOperation) {
            return uri.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();
        }
        return uri;
    }

    /**
     * One set of values per data row, without the raw contact id. Groups are found, or made, by
     * their title.
     */
    private static List<ContentValues> dataRows(Context context, RawContact rawContact) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        StructuredNameKind name = rawContact.getStructuredName();
        // DATA1..DATA9 of the name row; a contact without any name gets no name row.
        String[] names = {
                name.getDisplayName(), name.getGivenName(), name.getFamilyName(),
                name.getPrefix(), name.getMiddleName(), name.getSuffix(),
                name.getPhoneticGivenName(), name.getPhoneticMiddleName(),
                name.getPhoneticFamilyName()
        };
        ContentValues values = new ContentValues();
        // Only non-null parts are put, and position i goes to column "data" + (i + 1). E.g. a name
        // with only a given name yields a row with data2 alone, and the family name at index 2
        // lands in data3.
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null)
                values.put("data" + (i + 1), names[i]);
        }
        // At this point values.size() counts only data columns, because the mime type is put after
        // this check.
        if (values.size() > 0) {
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            rows.add(values);
        }
        // The nickname is its own row with DATA1 only and no type.
        if (name.getNickName() != null)
            row(rows, Nickname.CONTENT_ITEM_TYPE, name.getNickName(), null);
        for (PhoneKind phone : rawContact.getPhones())
            row(rows, Phone.CONTENT_ITEM_TYPE, phone.getNumber(), phone.getType());
        for (EmailKind email : rawContact.getEmails())
            row(rows, Email.CONTENT_ITEM_TYPE, email.getAddress(), email.getType());
        for (StructuredPostalKind postal : rawContact.getStructuredPostals()) {
            // values is the row that row() just added, so the puts below land in that same row;
            // null parts are stored as nulls.
            values = row(rows, StructuredPostal.CONTENT_ITEM_TYPE, postal.getFormatted_address(),
                    postal.getType());
            // DATA4..DATA10 are street, pobox, neighborhood, city, region, postcode and country,
            // in the StructuredPostal column order.
            values.put(Data.DATA4, postal.getStreet());
            values.put(Data.DATA5, postal.getPobox());
            values.put(Data.DATA6, postal.getNeighborhood());
            values.put(Data.DATA7, postal.getCity());
            values.put(Data.DATA8, postal.getRegion());
            values.put(Data.DATA9, postal.getPostcode());
            values.put(Data.DATA10, postal.getCountry());
        }
        for (OrganizationKind organization : rawContact.getOrganizations()) {
            values = row(rows, Organization.CONTENT_ITEM_TYPE, organization.getCompany(),
                    organization.getType());
            // Title goes to DATA4 before department in DATA5, following the Organization columns,
            // not the order RawContact.toString uses.
            values.put(Data.DATA4, organization.getTitle());
            values.put(Data.DATA5, organization.getDepartment());
            values.put(Data.DATA6, organization.getJobDescription());
            values.put(Data.DATA7, organization.getSymbol());
            values.put(Data.DATA8, organization.getPhoneticName());
            values.put(Data.DATA9, organization.getOfficeLocation());
        }
        for (WebsiteKind website : rawContact.getWebsites())
            row(rows, Website.CONTENT_ITEM_TYPE, website.getUrl(), website.getType());
        for (NoteKind note : rawContact.getNotes())
            row(rows, Note.CONTENT_ITEM_TYPE, note.getNote(), null);
        for (EventKind event : rawContact.getEvents())
            row(rows, Event.CONTENT_ITEM_TYPE, event.getStartDate(), event.getType());
        // The protocol goes into DATA5 of the row row() returned, which is the same object already
        // held in rows.
        for (ImKind im : rawContact.getIms())
            row(rows, Im.CONTENT_ITEM_TYPE, im.getValue(), im.getType()).put(Data.DATA5,
                    im.getProtocol());
        for (SipAddressKind sip : rawContact.getSipAddress())
            row(rows, SipAddress.CONTENT_ITEM_TYPE, sip.getAddress(), sip.getType());
        for (RelationKind relation : rawContact.getRelations())
            row(rows, Relation.CONTENT_ITEM_TYPE, relation.getName(), relation.getType());
        for (IdentityKind identity : rawContact.getIdentitys())
            row(rows, Identity.CONTENT_ITEM_TYPE, identity.getIdentity(), null).put(Data.DATA2,
                    identity.getNamespace());
        for (GroupMembershipKind group : rawContact.getGroups()) {
            // A group without a source gets no row. For the others, the row's DATA1, first put as
            // null, is replaced by what ensureSampleGroupExists returns for that title.
            if (group.getGroupSource() != null)
                row(rows, GroupMembership.CONTENT_ITEM_TYPE, null, null).put(Data.DATA1,
                        ContactAccessor.getInstance().ensureSampleGroupExists(context,
                                group.getGroupSource()));
        }
        return rows;
    }

    /**
     * Puts DATA1 even when it is null, but puts DATA2 only for a non-null type. It returns the
     * same object it added to rows, so callers can add columns afterwards.
     */
    private static ContentValues row(List<ContentValues> rows, String mimeType, String data1,
            Integer type) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, data1);
        if (type != null)
            values.put(Data.DATA2, type);
        rows.add(values);
        return values;
    }
}
