/*
 * Reads device raw contacts and their data rows into RawContact models, works out which contacts
 * changed since the last sync, and writes incoming changes back in batches. loadContacts picks one
 * of two read paths. One is a scan of all filtered raw contacts (getDirtyContacts). The other is a
 * version diff against a local sync-state table (loadContactsByState, then loadContactIdsByState,
 * then loadContact). updateContacts applies new, replaced and deleted contacts through one shared
 * BatchOperation. updateStates then records current raw contact versions in the sync-state table
 * and snapshots group versions, which checkGroupState compares against on the next diff. The
 * ContactManager singleton supplies the cancel flag and progress callbacks checked throughout.
 */
package com.chinamobile.icloud.im.sync.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.chinamobile.icloud.im.sync.model.Auth;
import com.chinamobile.icloud.im.sync.model.EmailKind;
import com.chinamobile.icloud.im.sync.model.EventKind;
import com.chinamobile.icloud.im.sync.model.GroupMembershipKind;
import com.chinamobile.icloud.im.sync.model.GroupStateInfo;
import com.chinamobile.icloud.im.sync.model.IdentityKind;
import com.chinamobile.icloud.im.sync.model.ImKind;
import com.chinamobile.icloud.im.sync.model.NoteKind;
import com.chinamobile.icloud.im.sync.model.OrganizationKind;
import com.chinamobile.icloud.im.sync.model.PhoneKind;
import com.chinamobile.icloud.im.sync.model.RawContact;
import com.chinamobile.icloud.im.sync.model.RelationKind;
import com.chinamobile.icloud.im.sync.model.SipAddressKind;
import com.chinamobile.icloud.im.sync.model.StructuredPostalKind;
import com.chinamobile.icloud.im.sync.model.SyncAction;
import com.chinamobile.icloud.im.sync.model.SyncStateInfo;
import com.chinamobile.icloud.im.sync.model.WebsiteKind;
import com.chinamobile.icloud.im.sync.platform.BatchOperation;
import com.chinamobile.icloud.im.sync.platform.ContactManager;
import com.chinamobile.icloud.im.sync.platform.ContactOperations;
import com.chinamobile.icloud.im.sync.platform.VCardProperty;
import com.chinamobile.icloud.im.sync.provider.SyncStateContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements ContactAccessor on top of the ContactsContract provider plus a separate sync-state
 * provider. Most queries over raw contacts share the SELECTION filter and build IN / NOT IN
 * clauses with builderSelection.
 */
public class ContactAccessorSdk5 extends ContactAccessor {

    HashMap<Long, SyncStateInfo> map;

    /**
     * Account types kept out of results. They are bound, in this order, to the placeholders of
     * SELECTION.
     */
    String account_type1 = "com.anddroid.contacts.sim";
    String account_type2 = "com.card.contacts";
    String account_type3 = "vnd.sec.contact.sim";
    String account_type4 = "DeviceOnly";

    /**
     * Matches undeleted raw contacts whose account type is null or differs from every bound value.
     * When isMeiZu() is true there are three placeholders and account_type4 is not excluded. Every
     * caller builds its SELECTION_ARGS array with the same isMeiZu() test, so the argument count
     * matches the placeholder count. isMeiZu() is evaluated once, when the instance is built.
     */
    String SELECTION = "deleted=0 AND (account_type IS NULL OR " +
            "(account_type<>? AND account_type<>? AND account_type<>?" + (isMeiZu() ? "" : " AND account_type<>?") + "))";// ignore SIM type

    /**
     * SELECTION wrapped to follow a builderSelection clause, e.g. "_id NOT IN(1,2)AND( deleted=0
     * AND ...)". It carries the same placeholders, so it needs the same SELECTION_ARGS.
     */
    String selection = "AND( " + SELECTION + ")";

    /**
     * Matches raw_contacts/<id> URIs under the contacts authority with code 0. Any other URI
     * returned by a batch gets NO_MATCH (-1), so only raw contact inserts are used to write ids
     * back in updateContacts.
     */
    private static UriMatcher macher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        macher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#",0);
    }

    /**
     * Walks every raw contact passing SELECTION and loads each non-deleted one in full with
     * getRawContact. Only those loaded, non-null contacts reach the returned list, with their raw
     * contact id set. A null or empty cursor yields an empty list and no progress calls.
     */
    @Override
    public List<RawContact> getDirtyContacts(ContentResolver cr) {
        List<RawContact> dirtyContacts = new ArrayList<RawContact>();
        // Columns 0 to 4 are read by fixed index below, so this order must not change.
        // ACCOUNT_TYPE is looked up by name instead.
        String[] PROJECTION = {
                ContactsContract.RawContacts._ID, //0
                ContactsContract.RawContacts.SOURCE_ID, //1
                ContactsContract.RawContacts.DIRTY, //2
                ContactsContract.RawContacts.DELETED, //3
                ContactsContract.RawContacts.VERSION, //4
                ContactsContract.RawContacts.ACCOUNT_TYPE, //5
                ContactsContract.RawContacts.ACCOUNT_NAME,
        };

        ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

        // The argument count must equal the placeholders in SELECTION, which depend on the same
        // isMeiZu() test.
        String[] SELECTION_ARGS;
        if(isMeiZu())
             SELECTION_ARGS = new String[]{account_type1, account_type2, account_type3};
        else
             SELECTION_ARGS = new String[]{account_type1, account_type2, account_type3,account_type4};
        Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI, PROJECTION,
                SELECTION, SELECTION_ARGS, null);
        int count = 0;
        List<RawContact> deletedContacts = new ArrayList<RawContact>();
        if (c!=null && c.moveToFirst()) {
            int column_raw_contact_id = 0;
            int column_server_id = 1;
            int column_dirty = 2;
            int column_deleted = 3;
            int column_version = 4;
            boolean dirty;
            boolean deleted;
            long rc_id, sys_id, version;
            String account_type;
            int columnIndex_account_type = c.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
            // The progress denominator is every row the query returned, deleted ones included.
            int max = c.getCount();
            do{
                rc_id = c.getLong(column_raw_contact_id);
                // SOURCE_ID is read as a long here.
                sys_id = c.getLong(column_server_id);
                dirty = c.getInt(column_dirty) == 1;
                deleted = c.getInt(column_deleted) == 1;
                version = c.getLong(column_version);
                account_type = c.getString(columnIndex_account_type);
                if(dirty){}
                // Deleted rows are not loaded. Only their ids and the deleted and dirty flags are
                // set.
                if (deleted) {
                    RawContact rawContact = new RawContact();
                    rawContact.setContactId(rc_id);
                    rawContact.setServerContactId(sys_id);
                    rawContact.setDeleted(true);
                    rawContact.setDirty(true);
                    deletedContacts.add(rawContact);
                } else {
                    RawContact rawContact = getRawContact(cr, rc_id);
                    if (rawContact != null) {
                        rawContact.setContactId(rc_id);
                        dirtyContacts.add(rawContact);
                        count++;
                        // Progress fires on the 1st, 11th, 21st and later loaded contacts: count-1
                        // is 0, 10, 20 and so on.
                        if((count -1)%10 == 0){
                           ContactManager.getInstance().onProgress(ContactManager.READ_CONTACT,count,max);
                        }
                    }
                }
            }while(c.moveToNext() && !ContactManager.getInstance().isCancel());
            c.close();
        }


        return dirtyContacts;
    }

    /**
     * Delegates to loadContact, which creates a RawContact with this id and fills it from its Data
     * rows.
     */
    @Override
    public RawContact getRawContact(ContentResolver cr, long rawContactId) {
        return loadContact(cr, rawContactId);
    }

    @Override
    public List<RawContact> loadContacts(ContentResolver cr, int action, Auth auth) {
        // CONTACT_SYNC2 selects the version diff against the sync-state table. Any other action
        // value falls back to the full scan.
        return (action==ContactManager.CONTACT_SYNC2) ? loadContactsByState(cr,auth): getDirtyContacts(cr);
    }

    /**
     * Builds stub RawContacts tagged ADD, REP or DEL, holding only ids, by comparing filtered
     * device raw contacts with this user's sync-state rows. Example: state rows hold ids 5, 6 and
     * 7, and the device has 5, 6 and 9. Then 9 is ADD, 5 and 6 are rechecked and become REP only
     * if their VERSION differs from the stored one, and 7 is DEL. checkGroupState runs first so
     * that members of changed groups already carry a stored version of 0.
     */
    @Override
    public List<RawContact> loadContactIdsByState(ContentResolver cr,Auth auth){
        checkGroupState(cr);
        String[] SELECTION_ARGS;
         if(isMeiZu())
            SELECTION_ARGS = new String[]{account_type1,account_type2,account_type3};
         else
            SELECTION_ARGS = new String[]{account_type1,account_type2,account_type3,account_type4};
        List<RawContact> dirtyContacts = new ArrayList<RawContact>();
        StringBuilder mStringBuilder = new StringBuilder();
        ArrayList<Long> mStateIds = new ArrayList<Long>();
        HashMap<Long, SyncStateInfo> map = new HashMap<Long, SyncStateInfo>();
        // Loads this user's stored rows (raw contact id, version, server id) into a local map
        // keyed by raw contact id. The ids are also collected in mStateIds for the NOT IN clause.
        Cursor c = cr.query(SyncStateContract.SyncState.CONTENT_URI,
                new String[]{
                        "raw_contact_id",
                        "version",
                        "server_id"},
                "userid=?",
                new String[]{String.valueOf(auth.getUserId())}, null);
        if (c!=null && c.moveToFirst()) {
            long rawContactId;
            do {
                rawContactId = c.getLong(0);
                SyncStateInfo info = new SyncStateInfo();
                info.setContactId(rawContactId);
                info.setVersion(c.getInt(1));
                info.setServerContactId(c.getLong(2));
                map.put(rawContactId, info);
                mStateIds.add(rawContactId);
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();

        // Raw contacts passing the account filter whose id is not among the stored ids are new to
        // the sync and are tagged ADD.
        builderSelection( mStateIds, mStringBuilder, ContactsContract.RawContacts._ID, selection, true);
        c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                mStringBuilder.toString(), SELECTION_ARGS, null);
        ArrayList<Long> mAddIds = new ArrayList<Long>();
        if(c!=null && c.moveToFirst()){
            long rawContactId;
            int column_raw_contact_id = 0;
            do{
                rawContactId= c.getLong(column_raw_contact_id);
                RawContact contact = new RawContact();
                if(contact != null){
                    contact.setState(SyncAction.ADD);
                    contact.setContactId(rawContactId);
                    dirtyContacts.add(contact);
                }
                mAddIds.add(rawContactId);
            }while (c.moveToNext());
        }
        if(c!= null)
            c.close();
        // The builder is reused. Excluding the ADD ids from the filtered set leaves exactly the
        // filtered contacts that have a stored state row.
        builderSelection( mAddIds, mStringBuilder, ContactsContract.RawContacts._ID, selection, true);
        c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID,ContactsContract.RawContacts.SOURCE_ID,ContactsContract.RawContacts.VERSION},
                mStringBuilder.toString(), SELECTION_ARGS, null);
        long rawContactId;
        ArrayList<Long> mReplaceIds = new ArrayList<Long>();
        if(c!=null && c.moveToFirst()){
            int column_raw_contact_id = 0;
            int Column_sourceId = 1;
            int column_version = 2;
            long sourceId;
            int version;
            do{
                rawContactId= c.getLong(column_raw_contact_id);
                sourceId = c.getLong(Column_sourceId);
                version = c.getInt(column_version);
                // Every still-present tracked contact is collected, changed or not, so the delete
                // query below can exclude it.
                mReplaceIds.add(rawContactId);
                // Each id here came from a stored state row read above, so the map holds an entry
                // for it.
                SyncStateInfo info = map.get(rawContactId);
                Integer storedVersion = info.getVersion();
                // Comparing with an int unboxes storedVersion, so this is a numeric comparison. The
                // null check keeps the unboxing from throwing.
                if (storedVersion !=null && storedVersion != version ){
                    RawContact contact = new RawContact();
                    if(contact != null){
                        contact.setState(SyncAction.REP);
                        contact.setContactId(rawContactId);
                        contact.setServerContactId(info.getServerContactId());
                        dirtyContacts.add(contact);
                    }
                }
            }while (c.moveToNext());
        }
        if(c!=null)
            c.close();
        // ADD ids and still-present tracked ids together form the set of contacts that must not be
        // reported as deleted.
        ArrayList<Long> mContactIds = new ArrayList<Long>();
        if(!mAddIds.isEmpty())
            mContactIds.addAll(mAddIds);
        if(!mReplaceIds.isEmpty())
            mContactIds.addAll(mReplaceIds);
        // No account filter is appended here (null selection). The user condition is joined with "
        // and " so the clause applies to this user's rows only.
        builderSelection(mContactIds,mStringBuilder, "raw_contact_id",null,true);
        // State rows whose contact no longer passes the filter, because it was removed or moved to
        // an excluded account, are tagged DEL with their stored server id.
        c = cr.query(SyncStateContract.SyncState.CONTENT_URI,
                new String[]{ "raw_contact_id","server_id"},
                mStringBuilder.toString()+" and "+"userid"+"=?",
                new String[]{String.valueOf(auth.getUserId())}, null);
        if(c!=null && c.moveToFirst()){
            int column_raw_contact_id = 0;
            long rawContactId1;
            SyncStateInfo info;
            do{
                rawContactId1 = c.getLong(column_raw_contact_id);
                info = map.get(rawContactId1);
                RawContact contact = new RawContact();
                contact.setContactId(rawContactId1);
                contact.setServerContactId(info.getServerContactId());
                contact.setState(SyncAction.DEL);
                dirtyContacts.add(contact);
            }while (c.moveToNext());
        }
        if(c!=null)
            c.close();
        if(map!=null && !map.isEmpty())
            map.clear();
        return dirtyContacts;
    }

    /**
     * Turns the stubs from loadContactIdsByState into full contacts by loading Data rows into each
     * non-DEL entry in place. DEL entries keep only their ids. On cancel, the remaining stubs are
     * returned unloaded. Progress is reported at indexes 0, 10, 20 and so on against the total
     * stub count.
     */
    public List<RawContact> loadContactsByState(ContentResolver cr,Auth auth) {
        List<RawContact> dirtyContacts = loadContactIdsByState(cr,auth);
        int size = dirtyContacts.size();
        for(int i = 0; i<size && !ContactManager.getInstance().isCancel(); i++){
            RawContact raw = dirtyContacts.get(i);
            if(raw.getState() !=  SyncAction.DEL){
                loadContact(cr, raw);
            }
            if(i % 10 == 0)
                ContactManager.getInstance().onProgress(ContactManager.READ_CONTACT, i, size);
        }
        return dirtyContacts;
    }

    /**
     * Finds groups whose current VERSION differs from the snapshot updateStates wrote into the
     * group-state table. It then finds raw contacts with a membership row pointing at such a group
     * and sets their stored sync-state version to 0. The next diff then reports those contacts as
     * REP unless their raw contact version is itself 0. Example: group 3 was snapshotted at
     * version 4 and is now 5, so its members 10 and 11 get version 0.
     */
    private void checkGroupState(ContentResolver resolver){
        String[] prj = new String[]{"_id","version"};
        ArrayList<Long> Groupids = new ArrayList<Long>();
        HashMap<Long,GroupStateInfo> groupstates = new HashMap<Long, GroupStateInfo>();
        Cursor cur = resolver.query(SyncStateContract.GroupState.CONTENT_URI,prj,null,null,null);
        int columId = cur.getColumnIndex("_id");
        int columVersion = cur.getColumnIndex("version");
        if(cur!=null&&cur.moveToFirst()){
            long groupId;
            int groupVersion;
            do{
                GroupStateInfo info = new GroupStateInfo();
                groupId = cur.getLong(columId);
                info.setGroupId(groupId);
                groupVersion = cur.getInt(columVersion);
                info.setGroupVersion(groupVersion);
                groupstates.put(groupId,info);
                Groupids.add(groupId);
            }while (cur.moveToNext());
            if(cur!=null)
                cur.close();
            StringBuilder sb = new StringBuilder();
            // Restricts the Groups query to the snapshotted ids only, with no extra condition.
            builderSelection(Groupids,sb,ContactsContract.Groups._ID,null,false);
            cur = resolver.query(ContactsContract.Groups.CONTENT_URI,
                    new String[]{ContactsContract.Groups._ID,ContactsContract.Groups.VERSION},sb.toString(),null,null);
           if(cur!=null && cur.moveToFirst()){
               ArrayList<Long> repIds = new ArrayList<Long>();
               columId = cur.getColumnIndex(ContactsContract.Groups._ID);
               columVersion = cur.getColumnIndex(ContactsContract.Groups.VERSION);
               do{
                   groupId = cur.getLong(columId);
                   long groupsVersion = cur.getInt(columVersion);
                   GroupStateInfo info = groupstates.get(groupId);
                   // Groups with no snapshot entry are skipped. Only a real version change marks a
                   // group.
                   if(info!=null&&groupsVersion!=info.getGroupVersion()){
                         repIds.add(groupId);
                   }
               }while (cur.moveToNext());
               if(cur!=null)
                   cur.close();
               sb = new StringBuilder();
               // DATA1 of a membership row holds the group id. Rows of either mimetype bound below
               // that point at a changed group are selected.
               builderSelection(repIds,sb,ContactsContract.Data.DATA1," AND (mimetype = ? OR mimetype =?)",false);
               cur = resolver.query(ContactsContract.Data.CONTENT_URI,
                       new String[]{ContactsContract.Data.RAW_CONTACT_ID},sb.toString(),
                       new String[]{"vnd.android.cursor.item/group",
                               ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},null);
               // repIds is reused to hold the affected raw contact ids instead of group ids.
               repIds.clear();
               if(cur!=null && cur.moveToFirst()){
                   long rawContactId;
                   do{
                       rawContactId = cur.getLong(0);
                       repIds.add(rawContactId);
                   }while (cur.moveToNext());
               }
               if(cur!=null)
                   cur.close();
               sb = new StringBuilder();
               builderSelection(repIds,sb,"raw_contact_id",null,false);
               ContentValues values = new ContentValues();
               values.put("version",0);
               // The selection has no userid condition, so matching state rows are reset for every
               // user stored in the table.
               resolver.update(SyncStateContract.SyncState.CONTENT_URI,values,sb.toString(),null);
           }

        }else if(cur!=null)
            cur.close();
    }

    /**
     * Convenience form that creates the RawContact and returns it after filling it.
     */
    @Override
    public RawContact loadContact(ContentResolver contentResolver, long rawContactId) {
        RawContact rawContact = new RawContact();
        rawContact.setContactId(rawContactId);
        loadContact(contentResolver,rawContact);
        return rawContact;
    }

    /**
     * Reads every column of every Data row belonging to the contact and dispatches on mimetype
     * into the matching model list or the structured name. Rows with other mimetypes are ignored.
     * Entries are appended to the contact's existing lists, so loading the same object twice adds
     * each entry twice.
     */
    @Override
    public void loadContact(ContentResolver contentResolver, RawContact rawContact) {
        //load info
        Cursor cur = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.RAW_CONTACT_ID + "=?",
                new String[]{String.valueOf(rawContact.getContactId())}, null);

        if (cur != null && cur.moveToFirst()) {
            // Only MIMETYPE, DATA1 and DATA2 indexes are resolved once. The other DATAn indexes
            // are looked up on each row that needs them.
            int columnMimetype = cur.getColumnIndex(ContactsContract.Data.MIMETYPE);
            int columnData1 = cur.getColumnIndex(ContactsContract.Data.DATA1);
            int columnData2 = cur.getColumnIndex(ContactsContract.Data.DATA2);
            do {
                String mimeType = cur.getString(columnMimetype);
                if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    //EmailKind email
                    EmailKind emailKind = new EmailKind();
                    int type = cur.getInt(columnData2);
                    String address = cur.getString(columnData1);
                    emailKind.setAddress(address);
                    emailKind.setType(type);
                    rawContact.getEmails().add(emailKind);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                    // EventKind event
                    EventKind event = new EventKind();
                    int type = cur.getInt(columnData2);
                    String birthday = cur.getString(columnData1);
                    event.setStartDate(birthday);
                    event.setType(type);
                    rawContact.getEvents().add(event);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
                    // GroupMemberShipKind groups
                    GroupMembershipKind groupMembershipKind = new GroupMembershipKind();
                    // The group id comes from DATA1. The membership is kept only when getGroupName
                    // finds a non-empty title for a non-deleted group, and the group is carried by
                    // that title rather than by its id.
                    groupMembershipKind.setGroupId(cur.getInt(columnData1));
                    String groupName = getGroupName(contentResolver, groupMembershipKind.getGroupId());
                    if (groupName != null && !groupName.equals("")) {
                        groupMembershipKind.setGroupSource(groupName);
                        rawContact.getGroups().add(groupMembershipKind);
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE)) {
                    // IdentityKind identitys
                    IdentityKind identityKind = new IdentityKind();
                    // For Identity rows, DATA2 holds a namespace string, not a type code.
                    String identity = cur.getString(columnData1);
                    String namespace = cur.getString(columnData2);
                    identityKind.setIdentity(identity);
                    identityKind.setNamespace(namespace);
                    rawContact.getIdentitys().add(identityKind);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                    // ImKind ims
                    ImKind im = new ImKind();
                    int type = cur.getInt(columnData2);
                    String value = cur.getString(columnData1);
                    im.setValue(value);
                    im.setType(type);
                    // The Im protocol code is taken from DATA5.
                    im.setProtocol(cur.getInt(cur.getColumnIndex(ContactsContract.Data.DATA5)));
                    rawContact.getIms().add(im);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                    // String nickNames
                    int type = cur.getInt(columnData2);
                    String value = cur.getString(columnData1);
                    // Nicknames land on the single structured name, so when a contact has several
                    // nickname rows the last one read wins.
                    rawContact.getStructuredName().setNickName(value);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                    // NoteKind notes
                    NoteKind noteKind = new NoteKind();
                    String value = cur.getString(columnData1);
                    noteKind.setNote(value);
                    rawContact.getNotes().add(noteKind);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                    // OrganizationKind organizations
                    OrganizationKind organizationKind = new OrganizationKind();
                    int type = cur.getInt(columnData2);
                    String company = cur.getString(columnData1);
                    organizationKind.setCompany(company);
                    organizationKind.setType(type);
                    // Organization columns follow ContactsContract: DATA4 title, DATA5 department,
                    // DATA6 job description, DATA7 symbol, DATA8 phonetic name, DATA9 office
                    // location.
                    organizationKind.setTitle(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA4)));
                    organizationKind.setDepartment(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA5)));
                    organizationKind.setJobDescription(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA6)));
                    organizationKind.setSymbol(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA7)));
                    organizationKind.setPhoneticName(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA8)));
                    organizationKind.setOfficeLocation(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA9)));
                    rawContact.getOrganizations().add(organizationKind);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    // PhoneKind phones
                    PhoneKind phoneKind = new PhoneKind();
                    int type = cur.getInt(columnData2);
                    String phoneNumber = cur.getString(columnData1);
                    phoneKind.setNumber(phoneNumber);
                    phoneKind.setType(type);
                    rawContact.getPhones().add(phoneKind);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                    // photos are skipped
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
                    // RelationKind relations
                    RelationKind relationKind = new RelationKind();
                    int type = cur.getInt(columnData2);
                    String value = cur.getString(columnData1);
                    relationKind.setName(value);
                    relationKind.setType(type);
                    rawContact.getRelations().add(relationKind);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)) {
                    // SipAddress sipAddress
                    SipAddressKind sipAddressKind = new SipAddressKind();
                    int type = cur.getInt(columnData2);
                    String sipAddress = cur.getString(columnData1);
                    sipAddressKind.setAddress(sipAddress);
                    sipAddressKind.setType(type);
                    rawContact.getSipAddress().add(sipAddressKind);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    // String displayName
                    String displayName = cur.getString(columnData1);
                    // StructuredName columns: DATA1 display, DATA2 given, DATA3 family, DATA4
                    // prefix, DATA5 middle, DATA6 suffix, DATA7 to DATA9 phonetic given, middle
                    // and family. A second name row would overwrite the first.
                    rawContact.getStructuredName().setDisplayName(displayName);
                    rawContact.getStructuredName().setGivenName(cur.getString(columnData2));
                    rawContact.getStructuredName().setFamilyName(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA3)));
                    rawContact.getStructuredName().setPrefix(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA4)));
                    rawContact.getStructuredName().setMiddleName(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA5)));
                    rawContact.getStructuredName().setSuffix(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA6)));
                    rawContact.getStructuredName().setPhoneticGivenName(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA7)));
                    rawContact.getStructuredName().setPhoneticMiddleName(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA8)));
                    rawContact.getStructuredName().setPhoneticFamilyName(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA9)));
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    // StructuredPostalKind structuredPostals
                    StructuredPostalKind structuredPostal = new StructuredPostalKind();
                    int type = cur.getInt(columnData2);
                    String value = cur.getString(columnData1);
                    // StructuredPostal columns: DATA1 formatted address, DATA4 street, DATA5 PO
                    // box, DATA6 neighborhood, DATA7 city, DATA8 region, DATA9 postcode, DATA10
                    // country. DATA3, the label, is not read.
                    structuredPostal.setFormatted_address(value);
                    structuredPostal.setType(type);
                    structuredPostal.setStreet(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA4)));
                    structuredPostal.setPobox(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA5)));
                    structuredPostal.setNeighborhood(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA6)));
                    structuredPostal.setCity(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA7)));
                    structuredPostal.setRegion(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA8)));
                    structuredPostal.setPostcode(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA9)));
                    structuredPostal.setCountry(cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA10)));
                    rawContact.getStructuredPostals().add(structuredPostal);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                    // WebsiteKind websites
                    WebsiteKind websiteKind = new WebsiteKind();
                    int type = cur.getInt(columnData2);
                    String url = cur.getString(columnData1);
                    websiteKind.setUrl(url);
                    websiteKind.setType(type);
                    rawContact.getWebsites().add(websiteKind);
                }
            } while (cur.moveToNext());
        }
        if (cur != null) cur.close();
    }

    /**
     * Applies the new, replaced and deleted contacts from the VCardProperty in that order, all
     * through one BatchOperation. Each section flushes whenever 125 or more operations are queued,
     * and once more at the end. On cancel the loops stop queuing and the final flush of each
     * section is skipped, so operations still queued are not executed by this method.
     */
    @Override
    public void updateContacts(Context context, VCardProperty property) {
        ContentResolver mResolver = context.getContentResolver();
        BatchOperation batchOperation = new BatchOperation(context, mResolver);
        List<RawContact> mNewContacts;
        ArrayList<RawContact> mRepContacts;
        ArrayList<RawContact> mDeleteContacts;
        mNewContacts = property.getNewContacts();
        mRepContacts = property.getUpdateContacts();
        mDeleteContacts = property.getDeleteContacts();

        if (mNewContacts!=null && !mNewContacts.isEmpty()){
            // New raw contact ids are written back in list order. Each returned raw_contacts/# URI
            // goes to the next contact in mNewContacts. This relies on addContact queuing
            // exactly one raw contact insert per contact, in the same order.
            Iterator<RawContact> iterator = mNewContacts.iterator();
            int size = mNewContacts.size();
           for(int i = 0 ; i < size && !ContactManager.getInstance().isCancel() ; i++){
                RawContact rawContact = mNewContacts.get(i);
                ContactOperations.addContact(context, rawContact, batchOperation);
                // The threshold is checked only after a whole contact has been queued, so one
                // contact's operations are never split across flushes. Example: 120 queued plus a
                // contact adding 8 operations gives a flush of 128.
                if (batchOperation.size() >= 125 && !ContactManager.getInstance().isCancel()) {
                    // Progress reports the index of the contact just queued, not how many were
                    // written.
                    ContactManager.getInstance().onProgress(ContactManager.ADD_CONTACT, i, size);
                    List<Uri> UriList  = batchOperation.execute();
                    for(Uri uri : UriList){
                        if(macher.match(uri) == 0 && iterator.hasNext())
                        iterator.next().setContactId(ContentUris.parseId(uri));
                    }
                }
            }
            // Flushes the remainder, even if it is empty, and assigns ids from its raw contact
            // inserts to the next contacts still waiting in the iterator.
            if(!ContactManager.getInstance().isCancel()) {
                ContactManager.getInstance().onProgress(ContactManager.ADD_CONTACT, size, size);
                List<Uri> UriList = batchOperation.execute();
                for (Uri uri : UriList) {
                    if (macher.match(uri) == 0 && iterator.hasNext())
                        iterator.next().setContactId(ContentUris.parseId(uri));
                }
            }
        }
        if (mRepContacts!=null && !mRepContacts.isEmpty()){
            int size = mRepContacts.size();
            for(int i =0;i < size && !ContactManager.getInstance().isCancel();i++){
                RawContact rawContact = mRepContacts.get(i);
                // Replaced contacts get no ids written back. Their existing contact ids are kept.
                ContactOperations.updateContact(context, rawContact, batchOperation);
                if (batchOperation.size() >= 125) {
                    ContactManager.getInstance().onProgress(ContactManager.REP_CONTACT,i,size);
                    batchOperation.execute();
                }
            }
            if(!ContactManager.getInstance().isCancel()){
                ContactManager.getInstance().onProgress(ContactManager.REP_CONTACT,size,size);
                batchOperation.execute();
            }
        }
        if (mDeleteContacts!=null && !mDeleteContacts.isEmpty()){
            int size = mDeleteContacts.size();
            for(int i =0;i<size&&!ContactManager.getInstance().isCancel();i++){
                RawContact rawContact = mDeleteContacts.get(i);
                // Deletion is by raw contact id only.
                ContactOperations.deleteContact(context, rawContact.getContactId(), batchOperation);
                if (batchOperation.size() >= 125) {
                    ContactManager.getInstance().onProgress(ContactManager.DEL_CONTACT,i,size);
                    batchOperation.execute();
                }
            }
            if(!ContactManager.getInstance().isCancel()){
                ContactManager.getInstance().onProgress(ContactManager.DEL_CONTACT,size,size);
                batchOperation.execute();
            }
        }
    }

    /**
     * Queues one delete per group returned by getEmptyGroupsId and runs the batch unless cancel is
     * requested. With no such groups the batch is still executed, with nothing queued.
     */
    @Override
    public void DeleteEmptyGroups(Context context, ContentResolver resolver) {
        BatchOperation batchOperation = new BatchOperation(context, resolver);
        List<Long> groupsId = getEmptyGroupsId(resolver);
        if (groupsId != null && !groupsId.isEmpty()) {
            for (int i = 0, size = groupsId.size(); i < size && !ContactManager.getInstance().isCancel(); i++) {
                long id = groupsId.get(i);
                batchOperation.add(ContactOperations.newDeleteCpo(ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, id), true, true).build());
            }
            if (batchOperation.size() >= 250&& !ContactManager.getInstance().isCancel()){
                batchOperation.execute();
            }
        }
        if(!ContactManager.getInstance().isCancel())
            batchOperation.execute();
    }

    /**
     * Rewrites the sync-state table after a sync. It reads current VERSION values for added,
     * replaced and server-added or server-replaced contacts. It then runs separate batches:
     * deletes for deleteUser, inserts for addUsers, version updates for repUsers, and inserts,
     * updates or deletes for server states. Finally it replaces the group-state snapshot. Each
     * stage is its own applyBatch, so if a later one throws, earlier stages stay applied.
     */
    @Override
    public void updateStates(ContentResolver resolver, VCardProperty property, Auth auth) throws RemoteException, OperationApplicationException {
        String[] SELECTION_ARGS;
        if(isMeiZu())
            SELECTION_ARGS = new String[]{account_type1,account_type2,account_type3};
        else
            SELECTION_ARGS = new String[]{account_type1,account_type2,account_type3,account_type4};
        List<RawContact> addUsers = property.getNewContacts();
        ArrayList<RawContact> repUsers = property.getUpdateContacts();
        ArrayList<RawContact> deleteUser = property.getDeleteContacts();
        ArrayList<SyncStateInfo> infos = property.getServerStates();
        HashMap<Long,Integer> versionMap = new HashMap<Long, Integer>();
        ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();
        if(addUsers!=null && ! addUsers.isEmpty()){
            for(RawContact addContact : addUsers){
                ids.add(addContact.getContactId());
            }
        }
        if(repUsers!=null && !repUsers.isEmpty()){
            for(RawContact repContact : repUsers){
                ids.add(repContact.getContactId());
            }
        }
        if(infos!=null && !infos.isEmpty()){
            for(SyncStateInfo stateinfo : infos){
                // Only server adds and replaces store a version, so only their ids need a VERSION
                // lookup. ServerDEL entries do not.
                if(stateinfo.getState() == SyncAction.SeverADD || stateinfo.getState() == SyncAction.SeverREP)
                ids.add(stateinfo.getContactId());
            }
        }
        StringBuilder sb =new StringBuilder();
        // Looks the ids up among raw contacts passing the account filter. An id that is filtered
        // out or gone has no entry, and versionMap.get yields null for it.
        builderSelection(ids, sb, ContactsContract.RawContacts._ID, selection, false);
        Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID,ContactsContract.RawContacts.VERSION},
                sb.toString(), SELECTION_ARGS, null);
        if(c!=null && c.moveToFirst()){
           do{
               long rid = c.getLong(0);
               int version = c.getInt(1);
               versionMap.put(rid, version);
           }while (c.moveToNext());
        }
        c.close();
        if(deleteUser!=null && !deleteUser.isEmpty()){
            for (RawContact delContcat : deleteUser){
                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newDelete(SyncStateContract.SyncState.CONTENT_URI);
                builder.withSelection("raw_contact_id=? and userid =?",
                        new String[]{String.valueOf(delContcat.getContactId()), String.valueOf(auth.getUserId())});
                mOperations.add(builder.build());
            }
            // Targets the sync-state provider's authority, not the contacts provider.
            resolver.applyBatch("com.chinamobile.icloud.im.sync",mOperations);
            mOperations.clear();
        }
        if (addUsers!=null && !addUsers.isEmpty()){
            for(RawContact addContcat : addUsers){
                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(SyncStateContract.SyncState.CONTENT_URI);
                builder.withValue("raw_contact_id",addContcat.getContactId());
                builder.withValue("server_id",addContcat.getServerContactId());
                builder.withValue("userid",auth.getUserId());
                // Stores the device's raw contact version as of this call. The next
                // loadContactIdsByState reports REP only when VERSION moves past it.
                builder.withValue("version",versionMap.get(addContcat.getContactId()));
                mOperations.add(builder.build());
            }
          resolver.applyBatch("com.chinamobile.icloud.im.sync",mOperations);
          mOperations.clear();
        }
        if(repUsers!=null && !repUsers.isEmpty()){
            for (RawContact repContcat : repUsers){
                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newUpdate(SyncStateContract.SyncState.CONTENT_URI);
                builder.withValue("version",versionMap.get(repContcat.getContactId()));
                builder.withSelection("raw_contact_id=? and userid =?",
                        new String[]{String.valueOf(repContcat.getContactId()), String.valueOf(auth.getUserId())});
                mOperations.add(builder.build());
            }
            resolver.applyBatch("com.chinamobile.icloud.im.sync",mOperations);
            mOperations.clear();
        }
        resolver.applyBatch("com.chinamobile.icloud.im.sync",mOperations);
        mOperations.clear();
        if(infos!=null && !infos.isEmpty()){
            for(SyncStateInfo stateinfo : infos){
                ContentProviderOperation.Builder builder = null;
                // SeverADD inserts a new state row with its server id, SeverREP refreshes the
                // stored version, and ServerDEL removes the row. Any other state leaves builder
                // null and is skipped.
                if(stateinfo.getState() == SyncAction.SeverADD){
                    builder =
                            ContentProviderOperation.newInsert(SyncStateContract.SyncState.CONTENT_URI);
                    builder.withValue("raw_contact_id",stateinfo.getContactId());
                    builder.withValue("server_id",stateinfo.getServerContactId());
                    builder.withValue("userid",auth.getUserId());
                    builder.withValue("version", versionMap.get(stateinfo.getContactId()));
                }else if(stateinfo.getState() == SyncAction.SeverREP){
                    builder = ContentProviderOperation.newUpdate(SyncStateContract.SyncState.CONTENT_URI);
                    builder.withValue("version", versionMap.get(stateinfo.getContactId()));
                    builder.withSelection("raw_contact_id=? and userid =?",
                            new String[]{String.valueOf(stateinfo.getContactId()), String.valueOf(auth.getUserId())});
                }else if(stateinfo.getState() == SyncAction.ServerDEL){
                    builder = ContentProviderOperation.newDelete(SyncStateContract.SyncState.CONTENT_URI);
                    builder.withSelection("raw_contact_id=? and userid =?",
                            new String[]{String.valueOf(stateinfo.getContactId()), String.valueOf(auth.getUserId())});
                }
                if(builder != null)
                    mOperations.add(builder.build());
            }
            resolver.applyBatch("com.chinamobile.icloud.im.sync", mOperations);
            mOperations.clear();
        }

        // Clears the group-state snapshot and rebuilds it from every row of the Groups table,
        // without a selection, so checkGroupState compares against versions as they stand after
        // this sync.
        resolver.delete(SyncStateContract.GroupState.CONTENT_URI,null,null);
        Cursor cur = resolver.query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.VERSION},null,null,null);
        if(cur!=null && cur.moveToFirst()){
            int columId = cur.getColumnIndex(ContactsContract.Groups._ID);
            int columVersion = cur.getColumnIndex(ContactsContract.Groups.VERSION);
            do{
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SyncStateContract.GroupState.CONTENT_URI);
                builder.withValue("_id",cur.getLong(columId));
                builder.withValue("version",cur.getLong(columVersion));
                mOperations.add(builder.build());
            }while (cur.moveToNext());
            if(cur!=null)
                cur.close();
            // Runs only when at least one group exists. Otherwise the snapshot stays empty and
            // checkGroupState finds nothing to compare.
            resolver.applyBatch("com.chinamobile.icloud.im.sync",mOperations);
            mOperations.clear();
        }
    }

    /**
     * Resets the builder, then writes "column IN(" or "column NOT IN(", the comma-joined ids and
     * ")", and appends selection verbatim. The caller supplies any leading space or operator.
     * Example: ids [3, 8], column "_id", selection " OR deleted=1", notIn true gives "_id NOT
     * IN(3,8) OR deleted=1". An empty id list gives "_id IN()".
     */
    public void builderSelection(ArrayList<Long> ids,StringBuilder builder,
                                 String column_name,String selection,boolean notIn){
        builder.setLength(0);
        if(notIn)
            builder.append(column_name + " NOT IN(");
        else
            builder.append(column_name + " IN(");
        long id;
        int size = ids.size();
        for(int i = 0;i<size;i++){
            if(i!=0)
                builder.append(',');
            id = ids.get(i);
            builder.append(id);
        }
        builder.append(')');
        if(selection!=null)
        builder.append(selection);
    }

    /**
     * Returns the id of the first non-deleted group with this title, or inserts a visible,
     * undeleted group with that title and returns the new id. RawContacts.DELETED is the column
     * name "deleted", which the groups table also has.
     */
    @Override
    public long ensureSampleGroupExists(Context context, String groupName){
        ContentResolver resolver = context.getContentResolver();
        long groupId = -1;
        Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID,ContactsContract.Groups.DELETED}, ContactsContract.Groups.TITLE+"=? AND "+ContactsContract.RawContacts.DELETED+"=0",
                new String[]{groupName}, null);
        if(cursor!=null){
            try{
                if(cursor.moveToFirst())
                    groupId = cursor.getLong(0);
            }finally {
                cursor.close();
            }
        }
        if(groupId == -1){
            ContentValues contentValues = new ContentValues();
            contentValues.put(ContactsContract.Groups.TITLE, groupName);
            contentValues.put(ContactsContract.Groups.DELETED, 0);
            contentValues.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
            Uri newGroupUri = resolver.insert(ContactsContract.Groups.CONTENT_URI, contentValues);
            // The new group id is parsed from the URI returned by the insert.
            groupId = ContentUris.parseId(newGroupUri);
        }
        return groupId;
    }

    /**
     * Returns the title of a non-deleted group with this id, or null when no such group exists.
     * The cursor is closed even if reading throws.
     */
    @Override
    public String getGroupName(ContentResolver contentResolver, long groupId) {
        String groupName = null;
        Cursor cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups.TITLE},
                ContactsContract.Groups._ID + "=? AND "+ContactsContract.RawContacts.DELETED+"=?",
                new String[]{String.valueOf(groupId),String.valueOf(0)},
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) groupName = cursor.getString(0);
            } finally {
                cursor.close();
            }
        }
        return groupName;
    }

    /**
     * Collects the distinct group ids referenced by DATA1 of any membership row of either bound
     * mimetype. It then returns groups whose id is not in that set, or that are flagged deleted.
     * Example: memberships point at groups 2 and 5, and groups 2, 5 and 7 exist with 5 marked
     * deleted, so 5 and 7 are returned.
     */
    public List<Long> getEmptyGroupsId(ContentResolver resolver){
        ArrayList<Long> groupsIds = new ArrayList<Long>();
        Cursor cur1 = resolver.query(ContactsContract.Data.CONTENT_URI,new String[]{ContactsContract.Data.DATA1},ContactsContract.Data.MIMETYPE+"=? OR "+ContactsContract.Data.MIMETYPE+"=?",
                    new String[]{"vnd.android.cursor.item/group", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                    null);
        if(cur1!=null&&cur1.moveToFirst()){
            do{
                Long groupId = cur1.getLong(0);
                // Keeps the id list distinct with a linear contains check.
                if(!groupsIds.contains(groupId))
                    groupsIds.add(groupId);
            }while (cur1.moveToNext());
            cur1.close();
        }
        StringBuilder sb = new StringBuilder();
        builderSelection(groupsIds, sb, ContactsContract.Groups._ID, " OR "+ContactsContract.Groups.DELETED+"=1", true);
        ArrayList<Long> deleteGroupsIds = new ArrayList<Long>();
        Cursor cur = resolver.query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID,ContactsContract.Groups.TITLE},sb.toString(),null,null);
        if(cur!=null && cur.moveToFirst()){
            do{
                Long id = cur.getLong(0);
                deleteGroupsIds.add(id);
                String title = cur.getString(1);
                // Each selected group's id and title is printed to standard output.
                System.out.println("_ID="+id+",TITLE="+title);
            }while(cur.moveToNext());
            cur.close();
        }
        return deleteGroupsIds;
    }
}
