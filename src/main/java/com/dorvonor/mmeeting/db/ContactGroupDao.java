/*
 * Persists contact groups in the contact_group table and keeps their members in step through
 * ContactGroupAttendeeDao. Writes store the group row first, then its members keyed by the group's
 * _id. Reads list the groups by creation time and attach each group's members with one extra query
 * per group. Update replaces the member set wholesale by deleting and reinserting, and delete
 * removes the members before the group row. Every method opens and closes its own DatabaseHelper
 * and prints and swallows exceptions.
 */
package com.dorvonor.mmeeting.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ContactGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 联系人组Dao
 */
public class ContactGroupDao {
	
	/**
	 * 保存联系人组
	 * @param context
	 * @param group
	 */
	public static void insert(final Context context, ContactGroup group){
		
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db  = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();
			
			String sql = String.format("insert into %s (%s,%s) values(?,?)",
					DatabaseHelper.DATABASE_TABLE_CONTACTGROUP,
					ContactGroup.ContactGroupColumns.CONTACT_GROUP_NAME,
					ContactGroup.ContactGroupColumns.CONTACT_GROUP_CREATE_TIME);
			// The _id is not written here; the AUTOINCREMENT column assigns it.
			db.execSQL(sql, new Object[]{group.getName(),group.getCreateTime()});
			
			// last_insert_rowid() is read on the same connection straight after the insert, so it
			// yields the new group's _id. Running another insert on this connection in between
			// would change the value.
			sql = "select last_insert_rowid()";
			cursor = db.rawQuery(sql, null);
			
			if(cursor.moveToFirst()){
				int contactGroupId = cursor.getInt(0);
				if(group.getAttendees().size()>0){
					// Each attendee object passed in is mutated to carry the new group id. It is
					// then written through a separate ContactGroupAttendeeDao call with its own
					// helper, outside any transaction, so an exception partway leaves the group
					// row with only the members written so far.
					for(Attendee attendee : group.getAttendees()){
						attendee.setContactGroupId(contactGroupId);
						ContactGroupAttendeeDao.insert(context, attendee);							
					}
				}
			}				 
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(null!=cursor){
				cursor.close();
			}
			dbHelper.close();
		}
	}
	
	/**
	 * 获取所有的联系人组
	 * @param context
	 * @return
	 */
	public static List<ContactGroup> loadAll(final Context context){
		
		DatabaseHelper dbHelper =  new DatabaseHelper(context);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		List<ContactGroup> groups = new ArrayList<ContactGroup>();
		
		try {
			
			db = dbHelper.getReadableDatabase();
			
			// Ascending create time puts the oldest group first.
			String sql = String.format("select %s,%s,%s from %s order by %s asc",
					BaseColumns._ID,ContactGroup.ContactGroupColumns.CONTACT_GROUP_NAME,ContactGroup.ContactGroupColumns.CONTACT_GROUP_CREATE_TIME,
					DatabaseHelper.DATABASE_TABLE_CONTACTGROUP,
					ContactGroup.ContactGroupColumns.CONTACT_GROUP_CREATE_TIME);
			
			cursor = db.rawQuery(sql, null);
			
			if(null!=cursor){
				
				ContactGroup contactGroup = null;
				while(cursor.moveToNext()){
					
					contactGroup  = new ContactGroup();
					
					contactGroup.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
					
					// Members are fetched with a separate query for each group, so N groups cost
					// N+1 queries. A failed member query yields an empty set rather than stopping
					// this loop.
					Set<Attendee> attendees = ContactGroupAttendeeDao.loadAllByContactGroupId(context, contactGroup.getId());
					if(attendees.size()>0){
						for(Attendee attendee:attendees){
							contactGroup.getAttendees().add(attendee);
						}
					}
					
					contactGroup.setName(cursor.getString(cursor.getColumnIndex(ContactGroup.ContactGroupColumns.CONTACT_GROUP_NAME)));
					// Create time is read back as a long, the same value insert and update bind.
					contactGroup.setCreateTime(cursor.getLong(cursor.getColumnIndex(ContactGroup.ContactGroupColumns.CONTACT_GROUP_CREATE_TIME)));
					groups.add(contactGroup);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(null!=cursor){
				cursor.close();
			}
			dbHelper.close();
		}
		// On an exception the list holds only the groups read before it, possibly none.
		return groups;
	}
	
	/**
	 * 更新联系人组
	 * @param context
	 * @param group
	 */
	public static void update(final Context context,ContactGroup group){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db  = null;
		
		try {
			db = dbHelper.getWritableDatabase();
			
			String sql = String.format("update %s set %s=?,%s=? where %s=?",
					DatabaseHelper.DATABASE_TABLE_CONTACTGROUP,
					ContactGroup.ContactGroupColumns.CONTACT_GROUP_NAME,
					ContactGroup.ContactGroupColumns.CONTACT_GROUP_CREATE_TIME,
					BaseColumns._ID);
			// The group row is matched by _id, so the group passed in must carry the id from
			// loadAll or an earlier insert.
			db.execSQL(sql, new Object[]{group.getName(),group.getCreateTime(),group.getId()});
			
			// Members are replaced rather than merged: every existing row for the group is deleted
			// and the current set is reinserted. An empty attendee set therefore leaves the group
			// with no members.
			ContactGroupAttendeeDao.delete(context, group.getId());
			
			if(group.getAttendees().size()>0){
				
				for(Attendee attendee:group.getAttendees()){
					
					attendee.setContactGroupId(group.getId());
					ContactGroupAttendeeDao.insert(context, attendee);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			dbHelper.close();
		}
	}
	
	
	
	/**
	 * 删除联系人组
	 * @param context
	 * @param contactGroupId
	 */
	public static void delete(final Context context,int contactGroupId){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db  = null;
		
		// Members are deleted first, through their own helper, before this method opens its
		// database. They stay removed even if deleting the group row then fails.
		ContactGroupAttendeeDao.delete(context, contactGroupId);
		
		try {
			db = dbHelper.getWritableDatabase();
			
			String sql = String.format("delete from %s where %s=?",
					DatabaseHelper.DATABASE_TABLE_CONTACTGROUP,
					BaseColumns._ID);
			
			db.execSQL(sql, new Object[]{contactGroupId});
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			dbHelper.close();
		}
	}
	
}
