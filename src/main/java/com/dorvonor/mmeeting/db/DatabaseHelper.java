/*
 * Creates and migrates the app's SQLite database, and holds the table and column names the DAOs
 * use to build their SQL. onCreate builds every table at the current schema version. onUpgrade
 * moves an older database forward one version at a time starting from 3, while anything older than
 * 3, and any downgrade, drops all tables and calls onCreate again. A fresh install and the upgrade
 * chain have to end with the same schema. A new column therefore belongs both in onCreate and in a
 * new upgrade step, together with a raised DATABASE_VERSION.
 */
package com.dorvonor.mmeeting.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo.ScheduleConferenceInfoColumns;
import com.dorvonor.mmeeting.entity.ContactGroup;

/**
 * SQLite数据库帮助类
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/*
	 * 数据库表字段
	 */
	private static final String DATABASE_CREATE_CACHELIST = "CREATE TABLE  IF NOT EXISTS urlcache (_Url TEXT,_FileName TEXT,_ExpiredTime TEXT);";

	/**
	 * Table names shared with the DAOs; renaming one changes both the created schema and every
	 * query built from it. SyncLogDao.clear still writes sync_log literally.
	 */
	public static final String DATABASE_TABLE_ACCOUNT = "account";
	public static final String DATABASE_TABLE_CONFERENCE = "conference";
	/**
	 * Must equal the name written literally in DATABASE_CREATE_CACHELIST, because
	 * createBrandNewDatabase drops the table through this constant.
	 */
	public static final String DATABASE_TABLE_CACHELIST = "urlcache";
	public static final String DATABASE_TABLE_ATTENDEE = "attendee";
	public static final String DATABASE_TABLE_ADDRESS_ENTRY = "address_entry";
	public static final String DATABASE_TABLE_CONTACTGROUP = "contact_group";
	public static final String DATABASE_TABLE_CONTACTGROUP_ATTENDEE = "contact_group_attendee";
	public static final String DATABASE_TABLE_SYNC_LOG = "sync_log";

	public static final String FIELD_ACCOUNT_NAME = "name";
	public static final String FIELD_ACCOUNT_PASSWORD = "password";

	/**
	 * The account name is the primary key, so at most one row per name is kept.
	 */
	private static final String DATABASE_CREATE_ACCOUNT = String.format(
			"create table %s (%s text primary key, %s text not null);",
			DATABASE_TABLE_ACCOUNT, FIELD_ACCOUNT_NAME, FIELD_ACCOUNT_PASSWORD);

	/**
	 * On the next open, SQLiteOpenHelper compares this with the stored version: it calls onUpgrade
	 * when this is higher and onDowngrade when the stored version is higher.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "mmeeting";

	public DatabaseHelper(Context context) {
		// The database file is only opened when getReadableDatabase or getWritableDatabase is
		// first called, and that is when onCreate, onUpgrade or onDowngrade runs.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every table except the URL cache is created without IF NOT EXISTS, so onCreate must only
		// run on an empty database; createBrandNewDatabase drops every table before calling it.
		db.execSQL(DATABASE_CREATE_ACCOUNT);
		// 新建本地预约会议表
		db.execSQL(String
				.format("create table %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT,%s TEXT,%s INTEGER,%s LONG,%s LONG,%s INTEGER,%s TEXT,%s TEXT,%s TEXT,%s LONG,%s INTEGER DEFAULT 0);",
						DATABASE_TABLE_CONFERENCE,
						ScheduleConferenceInfoColumns.CONFERENCE_ID,
						ScheduleConferenceInfoColumns.INITIATOR,
						ScheduleConferenceInfoColumns.SUB_CONFERENCE_ID,
						ScheduleConferenceInfoColumns.START_TIME,
						ScheduleConferenceInfoColumns.LENGTH, ScheduleConferenceInfoColumns.SIZE,
						ScheduleConferenceInfoColumns.SUBJECT,
						ScheduleConferenceInfoColumns.PASSWORD_CHAIR,
						ScheduleConferenceInfoColumns.PASSWORD_GENERAL,
						ScheduleConferenceInfoColumns.DURATION,
						ScheduleConferenceInfoColumns.ACCESS_VALIDATE_TYPE));

		// 新建参会人表
		db.execSQL(String.format(
				"create table %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s TEXT,%s INTEGER);",
				DATABASE_TABLE_ATTENDEE, Attendee.AttendeeColumns.ATTENDEE_NAME,
				Attendee.AttendeeColumns.CONFERENCE_ROLE, Attendee.AttendeeColumns.TYPE,
				Attendee.AttendeeColumns.REGION_ID,
				Attendee.AttendeeColumns.REGION_TYPE,
				Attendee.AttendeeColumns.CONFERENCE_ID));

		// 新建联系地址表
		db.execSQL(String.format(
				"create table %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "%s TEXT,%s TEXT,%s INTEGER);",
				DATABASE_TABLE_ADDRESS_ENTRY,
				AddressEntry.AddressEntryColumns.ADDRESS,
				AddressEntry.AddressEntryColumns.TYPE,
				AddressEntry.AddressEntryColumns.ATTENDEE_ID));

		// 新建联系人组表
		db.execSQL(String.format(
				"create table %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "%s TEXT,%s LONG);",
				DATABASE_TABLE_CONTACTGROUP,
				ContactGroup.ContactGroupColumns.CONTACT_GROUP_NAME,
				ContactGroup.ContactGroupColumns.CONTACT_GROUP_CREATE_TIME));

		// 新建联系人组成员表
		db.execSQL(String.format(
				"create table %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "%s TEXT,%s TEXT," + "%s INTEGER);",
				DATABASE_TABLE_CONTACTGROUP_ATTENDEE,
				Attendee.AttendeeGroupColumns.ATTENDEE_NAME,
				Attendee.AttendeeGroupColumns.ATTENDEE_ADDRESS,
				Attendee.AttendeeGroupColumns.CONTACT_GROUP_ID));

		// 新建通讯录同步日志表
		db.execSQL(String.format("create table %s( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "type INTEGER, " + "time INTEGER, " + "result INTEGER, "
				+ "local_added INTEGER, " + "local_updated INTEGER, "
				+ "local_deleted INTEGER, " + "cloud_added INTEGER, "
				+ "cloud_updated INTEGER, " + "cloud_deleted INTEGER);",
				DATABASE_TABLE_SYNC_LOG));

		// The URL cache table is created last and, unlike the others, has no _id column.
		db.execSQL(DATABASE_CREATE_CACHELIST);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step below checks one exact version and then advances oldVersion, so the steps run
		// in sequence. For example, a version 4 database runs upgradeToVersion5 and then
		// upgradeToVersion6.
		if (oldVersion != newVersion) {
			try {
				// Databases older than version 3 are dropped and rebuilt, losing all stored data.
				// The rebuild already has the latest schema, so no later step runs.
				if (oldVersion < 3) {
					upgradeToVersion3(db);
					oldVersion = DATABASE_VERSION;
				}

				if (oldVersion == 3) {
					upgradeToVersion4(db);
					oldVersion = 4;
				}

				if (oldVersion == 4) {
					upgradeToVersion5(db);
					oldVersion = 5;
				}

				if (oldVersion == 5) {
					upgradeToVersion6(db);
				}
			} catch (Exception e) {
				// An exception stops the remaining steps and is only printed, so onUpgrade still
				// returns normally.
				e.printStackTrace();
			}

		}
	}

	private void upgradeToVersion6(SQLiteDatabase db) {
		// 添加预约会议会议加入验证类型
		db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;",
				DATABASE_TABLE_CONFERENCE,
				ScheduleConferenceInfoColumns.ACCESS_VALIDATE_TYPE));
		// Existing rows are then set to 9. Rows inserted later take the column default of 0 unless
		// a value is given.
		db.execSQL(String.format("UPDATE %s SET %s = %d;",
				DATABASE_TABLE_CONFERENCE,
				ScheduleConferenceInfoColumns.ACCESS_VALIDATE_TYPE,
				9));
	}

	/**
	 * Existing conferences read 0 for duration through the column default.
	 */
	private void upgradeToVersion5(SQLiteDatabase db) {
		// 添加预约会议会议时长
		db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s LONG DEFAULT 0;",
				DATABASE_TABLE_CONFERENCE, ScheduleConferenceInfoColumns.DURATION));
	}

	/**
	 * Drops and recreates the sync log, so log rows from a version 3 database are discarded. The
	 * create statement repeats the one in onCreate, and the two must stay identical.
	 */
	private void upgradeToVersion4(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SYNC_LOG);

		// 新建通讯录同步日志表
		db.execSQL(String.format("create table %s( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "type INTEGER, " + "time INTEGER, " + "result INTEGER, "
				+ "local_added INTEGER, " + "local_updated INTEGER, "
				+ "local_deleted INTEGER, " + "cloud_added INTEGER, "
				+ "cloud_updated INTEGER, " + "cloud_deleted INTEGER);",
				DATABASE_TABLE_SYNC_LOG));

	}

	private void upgradeToVersion3(SQLiteDatabase db) {
		createBrandNewDatabase(db);
	}

	/**
	 * Drops all eight tables that onCreate creates and rebuilds them, so all stored data is lost.
	 * IF EXISTS lets this run on a database that lacks some of them.
	 */
	private void createBrandNewDatabase(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CACHELIST);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONTACTGROUP_ATTENDEE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONTACTGROUP);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ADDRESS_ENTRY);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ATTENDEE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONFERENCE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ACCOUNT);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SYNC_LOG);
		onCreate(db); // 创建新版本的数据库表
	}

	@Override
	@SuppressLint("Override")
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A database from a newer version is not migrated back; it is wiped and rebuilt at this
		// version.
		createBrandNewDatabase(db);
	}
}
