/*
 * Drives ContactManager's sync against a Robolectric contacts provider and ContactBackupServer,
 * then checks the phone's rows and the server's cards. Each test seeds raw contacts through
 * contact, richContact and data, then calls run(). run() rebuilds the ContactManager singleton,
 * starts syncContacts with a Listener, and polls until the listener reports an end and the
 * Updata.txt file in the cache directory is gone. sync() also requires success and parses the
 * summary string passed to httpResponseText into a SyncLog, so counts can be compared. setUp gives
 * every test a new account and a token issued for it, so cards and SyncState rows from one test
 * don't reach another.
 */
package com.chinamobile.icloud.im.sync.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.chinamobile.icloud.im.sync.data.ContactAccessor;
import com.chinamobile.icloud.im.sync.model.Auth;
import com.chinamobile.icloud.im.sync.model.RawContact;
import com.chinamobile.icloud.im.sync.provider.SyncStateContract;
import com.dorvonor.mmeeting.entity.SyncLog;
import com.dorvonor.mmeeting.util.CytxlSyncResultParser;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.CloudTokens;
import standin.ContactBackupServer;
import standin.ContactsProvider;
import standin.StandInServer;

/**
 * The sync library against the phone's contacts provider and the backup server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

    /**
     * Resolver of the test application; every provider read and write here goes through it,
     * including the library's sync.
     */
    private ContentResolver resolver;
    /**
     * Account number made fresh in setUp; ContactBackupServer.cards is keyed by it.
     */
    private String account;
    /**
     * Session token issued for account; the Listener hands it to the library and SyncState rows
     * are stored under it in the userid column.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        // Started before any contact is written, so the sync and the list and delete calls below
        // have a server to reach.
        StandInServer.start();
        // Registers ContactsProvider under ContactsContract.AUTHORITY, so the RawContacts, Data
        // and Groups URIs used in this class resolve to it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The nanosecond remainder modulo 10^8 gives up to eight digits after the 138 prefix: a
        // remainder of 12345678 gives 13812345678. Smaller remainders give shorter accounts
        // because nothing pads them.
        account = "138" + System.nanoTime() % 100000000L;
        token = CloudTokens.issue(account);
    }

    // --- J26: incremental sync, list and delete ---

    @Test
    public void incrementalSyncSendsOnlyWhatChangedAndListAndDeleteActOnTheStore()
            throws Exception {
        // This phone sends no device id, so the handshakes are answered with no RSP section.
        long li = contact("李四", "13800000001");
        contact("王五", "13800000002");
        // Both contacts are new to the cloud on the first sync, so cloudAdded is 2.
        assertEquals(2, sync(ContactManager.CONTACT_SYNC2).getCloudAdded());
        // Each uploaded contact leaves one raw_contact_id:server_id row for this token.
        assertEquals(2, states().size());
        Cursor row = resolver.query(SyncStateContract.SyncState.CONTENT_URI, null, null, null, null);
        assertTrue(row.moveToFirst());
        // The state row's userid column holds the session token, not the account number.
        assertEquals(token, row.getString(row.getColumnIndexOrThrow("userid")));
        row.close();

        ContentValues number = new ContentValues();
        number.put(Data.DATA1, "13900000001");
        // Editing the phone row of an already synced contact makes it count as one cloud update
        // next time. Together with the contact added below, the second sync should report added 1,
        // updated 1, deleted 0.
        resolver.update(Data.CONTENT_URI, number, Data.RAW_CONTACT_ID + "=? AND "
                + Data.MIMETYPE + "=?", new String[] {
                String.valueOf(li), CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        });
        contact("赵六", "13800000003");
        SyncLog second = sync(ContactManager.CONTACT_SYNC2);
        assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(second.getCloudAdded(),
                second.getCloudUpdated(), second.getCloudDeleted()));
        // The new contact adds a third state row; the edited one keeps its existing row.
        assertEquals(3, states().size());
        // The server's cards now carry the edited number.
        assertTrue(ContactBackupServer.cards(account).toString().contains("13900000001"));

        // getContactList answers JSON whose contacts array holds, per card, the server's id and
        // its vCard text.
        JSONArray list = new JSONObject(ContactManager.getInstance().getContactList(token))
                .getJSONArray("contacts");
        assertEquals(3, list.length());
        // Server id of the second contact's card, found by matching its name in the vCard; it
        // stays 0 if no card matches.
        long wang = 0;
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("vcard").contains("王五"))
                wang = list.getJSONObject(i).getLong("id");
        }
        // deleteContactList returns how many cards it removed. Removing one card drops the
        // server's count from 3 to 2.
        assertEquals(1, ContactManager.getInstance().deleteContactList(token,
                Collections.singletonList(wang)));
        assertEquals(2, ContactManager.getInstance().getContactListcount(token));

        // The deletion reaches the phone; nothing else was sent.
        SyncLog third = sync(ContactManager.CONTACT_SYNC2);
        // The card removed on the server is removed from the phone on the next sync, so
        // localDeleted is 1.
        assertEquals(1, third.getLocalDeleted());
        assertEquals(0, third.getCloudAdded() + third.getCloudUpdated());
        assertEquals(Arrays.asList("李四", "赵六"), names());
        // The deleted contact's state row goes too, leaving one row per remaining contact.
        assertEquals(2, states().size());
    }

    // --- rules: the orders of a download, every kind through the vCard ---

    @Test
    public void downloadAppliesAddReplaceAndDeleteOrdersAndEveryKindSurvives() throws Exception {
        // The rich contact carries a row of every synced kind, so its rows after a download show
        // whether the vCard round trip keeps each field.
        long rich = richContact();
        long zhang = contact("张三", "13800000011");
        // Snapshot taken before any sync, compared with the re-created contact at the end.
        List<String> richRows = rows(rich);
        // The upload sends both contacts, so cloudAdded is 2.
        SyncLog upload = sync(ContactManager.CONTACT_UPLOAD);
        assertEquals(2, upload.getCloudAdded());
        // The upload's own log (an earlier test's phone-book loader may still log contacts).
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sync"))
            assertFalse(item.msg, item.msg.contains("13800000011"));

        // Three phone-side changes follow: a deleted contact, an edited number and a new contact.
        // A download must undo each of them to match the cloud.
        resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rich), null, null);
        ContentValues number = new ContentValues();
        number.put(Data.DATA1, "13900000011");
        resolver.update(Data.CONTENT_URI, number, Data.RAW_CONTACT_ID + "=? AND "
                + Data.MIMETYPE + "=?", new String[] {
                String.valueOf(zhang), CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        });
        contact("新来的", "13800000012");
        // Making the phone match the cloud re-creates the rich contact, restores the edited number
        // and removes the newcomer, giving local counts of 1 added, 1 updated and 1 deleted.
        SyncLog download = sync(ContactManager.CONTACT_DOWNLOAD);
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(download.getLocalAdded(),
                download.getLocalUpdated(), download.getLocalDeleted()));

        assertEquals(Arrays.asList("张三", "王小明"), names());
        // The row format from rows(): the MIME type, then DATA1..DATA10. The restored number comes
        // back with type 2 and every other column null.
        assertTrue(rows(zhang).contains(CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                + "|13800000011|2|null|null|null|null|null|null|null|null"));
        // The rich contact comes back under a new raw id, so it is found as the only raw contact
        // not flagged deleted other than zhang.
        Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
                RawContacts.DELETED + "=0 AND " + RawContacts._ID + "<>?",
                new String[] {String.valueOf(zhang)}, null);
        assertTrue(c.moveToFirst());
        // Every data row of the re-created contact, escaped values included, equals the snapshot
        // taken before the upload.
        assertEquals(richRows, rows(c.getLong(0)));
        c.close();
    }

    @Test
    public void aSessionTheLoginNeverIssuedIsRefused() throws Exception {
        contact("甲", "13800000031");
        // Set after setUp, so the Listener hands this token to the library instead of the issued
        // one.
        token = "never-issued";
        Listener listener = run(ContactManager.CONTACT_UPLOAD);
        // A result code of 0 means the login was refused. The Listener treats any code other than
        // 1 as the end, so run returns without an onSync.
        assertEquals(0, listener.auth.getResult_code());
        assertNull(listener.summary);
        // For a token the server refuses, getContactListcount answers -1 instead of a count.
        assertEquals(-1, ContactManager.getInstance().getContactListcount(token));
        assertTrue(ContactBackupServer.cards(account).isEmpty());
    }

    @Test
    public void aCancelWithNoSyncRunningLeavesTheNextSyncAlone() throws Exception {
        contact("甲", "13800000041");
        // cancel() runs on a fresh instance before syncContacts; the upload still reports success
        // and stores the single card.
        assertEquals(Boolean.TRUE, run(ContactManager.CONTACT_UPLOAD, true).ok);
        assertEquals(1, ContactBackupServer.cards(account).size());
    }

    @Test
    public void loadedRowsAreEqualOnlyWhenEveryFieldIs() throws Exception {
        long jia = contact("甲", "13800000051");
        data(jia, CommonDataKinds.Identity.CONTENT_ITEM_TYPE, "110101199001020000");
        data(jia, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "甲公司", 1, null, "经理", "研发部");
        // The second contact's organization matches the first contact's in every field but the
        // company, so the inequality below rests on that one field.
        long yi = contact("乙", "13800000052");
        data(yi, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "乙公司", 1, null, "经理", "研发部");
        ContactAccessor accessor = ContactAccessor.getInstance();
        RawContact first = accessor.loadContact(resolver, jia);
        // Two separate loads of the same contact give equal identity lists.
        assertEquals(first.getIdentitys(), accessor.loadContact(resolver, jia).getIdentitys());
        assertFalse(first.getOrganizations().equals(
                accessor.loadContact(resolver, yi).getOrganizations()));
    }

    // --- helpers ---

    private long contact(String name, String phone) {
        // Inserting empty values creates a bare raw contact; parseId reads its id from the
        // returned URI.
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI,
                new ContentValues()));
        data(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        // The 2 goes into DATA2, the phone's type column; in ContactsContract, 2 is
        // Phone.TYPE_MOBILE.
        data(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, 2);
        return id;
    }

    /** A contact with a row of every kind the library syncs, some values needing escapes. */
    private long richContact() {
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI,
                new ContentValues()));
        // A group row is created first so the membership row at the end can store its id.
        ContentValues group = new ContentValues();
        group.put(Groups.TITLE, "同事");
        long groupId = ContentUris.parseId(resolver.insert(Groups.CONTENT_URI, group));
        // The values fill DATA1 to DATA9 in order: the display, given and family names, then the
        // other name parts.
        data(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "王小明", "小明", "王", "Dr.",
                "M", "Jr.", "xiaoming", "m", "wang");
        data(id, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, "明明");
        data(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+86 138-0000-0010", 2);
        data(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "010-12345678", 3);
        data(id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "wang@example.com", 1);
        // A null value leaves its column null; here it is the postal row's DATA3.
        data(id, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "北京市海淀区1号", 2, null,
                "中关村大街1号", "100", "海淀", "北京", "北京市", "100080", "中国");
        data(id, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "公司;分号", 1, null, "经理",
                "研发部", "带团队", "WXM", "gongsi", "3楼");
        data(id, CommonDataKinds.Website.CONTENT_ITEM_TYPE, "http://example.com/a;b", 7);
        // A newline and a backslash in the note are characters a vCard value must escape.
        data(id, CommonDataKinds.Note.CONTENT_ITEM_TYPE, "第一行\n第二行\\结束");
        data(id, CommonDataKinds.Event.CONTENT_ITEM_TYPE, "1990-01-02", 3);
        data(id, CommonDataKinds.Im.CONTENT_ITEM_TYPE, "12345", 1, null, null, 4);
        data(id, CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, "wang@sip.example.com", 1);
        data(id, CommonDataKinds.Relation.CONTENT_ITEM_TYPE, "王大明", 1);
        data(id, CommonDataKinds.Identity.CONTENT_ITEM_TYPE, "110101199001020000", "身份证");
        data(id, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, groupId);
        return id;
    }

    /** Inserts a data row with DATA1, DATA2, ... set to the values given. */
    private void data(long rawContactId, String mimeType, Object... values) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawContactId);
        v.put(Data.MIMETYPE, mimeType);
        for (int i = 0; i < values.length; i++) {
            // Each value is first stored as a string, and a Number then overwrites the same key as
            // a long. For data(id, Phone, "x", 2), data1 is "x" and data2 is 2L. The null check
            // keeps toString off a null value.
            v.put("data" + (i + 1), values[i] == null ? null : values[i].toString());
            if (values[i] instanceof Number)
                v.put("data" + (i + 1), ((Number) values[i]).longValue());
        }
        resolver.insert(Data.CONTENT_URI, v);
    }

    /** The raw contact's data rows as "mimetype|data1|...|data10", sorted. */
    private List<String> rows(long rawContactId) {
        List<String> rows = new ArrayList<String>();
        Cursor c = resolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
                new String[] {String.valueOf(rawContactId)}, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder(c.getString(c.getColumnIndex(Data.MIMETYPE)));
            for (int i = 1; i <= 10; i++)
                row.append('|').append(c.getString(c.getColumnIndex("data" + i)));
            rows.add(row.toString());
        }
        c.close();
        // Sorting makes the comparison independent of the provider's row order.
        Collections.sort(rows);
        return rows;
    }

    /** The display names of the phone's contacts, sorted. */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        // Only StructuredName rows are read, and DATA1 there holds the display name.
        Cursor c = resolver.query(Data.CONTENT_URI, new String[] {Data.DATA1}, Data.MIMETYPE
                + "=?", new String[] {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
        while (c.moveToNext())
            names.add(c.getString(0));
        c.close();
        Collections.sort(names);
        return names;
    }

    /** raw_contact_id:server_id of this login's rows in SyncStateProvider. */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        Cursor c = resolver.query(SyncStateContract.SyncState.CONTENT_URI, new String[] {
                "raw_contact_id", "server_id"
        }, "userid=?", new String[] {token}, null);
        while (c.moveToNext())
            states.add(c.getLong(0) + ":" + c.getLong(1));
        c.close();
        return states;
    }

    /** Runs a sync that succeeds and returns its summary as the backup screen reads it. */
    private SyncLog sync(int action) throws Exception {
        Listener listener = run(action);
        // Checked before parsing, so a failed sync fails here instead of in the parser.
        assertEquals(Boolean.TRUE, listener.ok);
        // The summary is what httpResponseText received.
        return CytxlSyncResultParser.parse(listener.summary, false);
    }

    private Listener run(int action) throws Exception {
        return run(action, false);
    }

    /** cancelFirst: the library's cancel() is called just before the sync starts. */
    private Listener run(int action, boolean cancelFirst) throws Exception {
        // ContactManager keeps the first context it is given and stays busy for 10 s after each
        // run: each run here gets a fresh one on this test's application.
        Field instance = ContactManager.class.getDeclaredField("sInstance");
        // The field is private and static, so reflection clears it; init then creates a new
        // instance for this run.
        instance.setAccessible(true);
        instance.set(null, null);
        ContactManager.init(RuntimeEnvironment.getApplication());
        if (cancelFirst)
            ContactManager.getInstance().cancel();
        Listener listener = new Listener(action);
        ContactManager.getInstance().syncContacts(listener);
        // Updata.txt in the cache directory; the wait below does not end while it exists.
        File commit = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Updata.txt");
        long deadline = System.currentTimeMillis() + 20000;
        // The wait ends only when the listener has reported an end and the file is gone. After 20
        // s the assertion fails the test.
        while (!listener.done || commit.exists()) {
            assertTrue("sync did not end", System.currentTimeMillis() < deadline);
            // Lets work posted to the main looper run; this polling loop occupies the thread that
            // would otherwise run it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An exception passed to onThrowException fails the test here.
        assertNull(listener.error);
        return listener;
    }

    /**
     * The fields are volatile because the polling loop in run reads them while the library may
     * write them from another thread.
     */
    private class Listener implements ContactManager.SyncListener {
        final int action;
        volatile boolean done;
        volatile Boolean ok;
        volatile Exception error;
        volatile String summary;
        volatile Auth auth;

        Listener(int action) {
            this.action = action;
        }

        public void onPreExecuteAuthSession() {
        }

        public void onThrowException(int action, Exception e) {
            error = e;
            done = true;
        }

        public void onAuthSession(Auth auth, boolean isOffline) {
            this.auth = auth;
            // A code of 1 lets the sync go on to onSync, which then ends the wait; any other code
            // ends the wait here.
            done = auth.getResult_code() != 1;
        }

        public void onExecuting(int action) {
        }

        public String getAuthToken() {
            // The token field is read on each call, so a token changed before run (as in the
            // refused-session test) reaches the library.
            return token;
        }

        public int getAction() {
            return action;
        }

        public Auth getAuth() {
            return null;
        }

        public void isRuning() {
        }

        public void onProgress(int action, int max, int index) {
        }

        public void onSync(int action, boolean isok) {
            ok = isok;
            done = true;
        }

        public void httpResponseText(String token_id, String detail) {
            // Only the first argument is kept; it carries the text CytxlSyncResultParser reads.
            summary = token_id;
        }

        public String getFrom() {
            return null;
        }

        public String getUser_2() {
            return null;
        }
    }
}
