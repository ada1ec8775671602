/*
 * Stores contact groups through ContactGroupDao and moves them to and from an XML file. Backup
 * reads every stored group and writes a groups root element. Each group element holds name and
 * time attributes plus one contact element per attendee, with name and number. Import parses the
 * same layout and saves each group through saveContactGroup. Backup returns one of the int result
 * codes, import a boolean; init must run before getInstance.
 */
package com.dorvonor.mmeeting.control;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import com.dorvonor.mmeeting.Constants;
import com.dorvonor.mmeeting.db.ContactGroupDao;
import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ContactGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ContactGroupControl {
	private static ContactGroupControl instance;
	public final static String BACKUP_FILE_NAME = "group_backup.xml";

	/**
	 * Result codes returned by backupContactGroup.
	 */
	public final static int RESULT_CODE_OK = 0;
	public final static int RESULT_CODE_SDCARD_ERROR = 2;
	public final static int RESULT_CODE_UNKNOWN_ERROR = 3;
	public final static int RESULT_CODE_NO_GROUP = 1;

	private Context mContext;

	private ContactGroupControl(Context context) {
		this.mContext = context;
	}

	public static void init(Context context) {
		instance = new ContactGroupControl(context);

	}

	public static ContactGroupControl getInstance() {
		return instance;
	}

	public void saveContactGroup(ContactGroup contactGroup) {
		ContactGroupDao.insert(mContext, contactGroup);
	}

	public List<ContactGroup> getAllContactGroup() {

		return ContactGroupDao.loadAll(mContext);
	}

	public void deleteContactGroup(int contactGroupId) {
		ContactGroupDao.delete(mContext, contactGroupId);
	}

	public void updateContactGroup(ContactGroup contactGroup) {
		ContactGroupDao.update(mContext, contactGroup);
	}

	/**
	 * 通讯录备份到SD卡上
	 * 
	 */
	public int backupContactGroup(String fileName) {
		int code = RESULT_CODE_OK;

		List<ContactGroup> contactGroups = getAllContactGroup();
		// A null or empty group list returns before storage is touched, so no file is written.
		if (contactGroups == null || contactGroups.isEmpty())
			return RESULT_CODE_NO_GROUP;

		// 检测SD是否可用
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			code = RESULT_CODE_SDCARD_ERROR;
		} else {
			// 检测文件夹是否存在，如果不存在则创建
			File folder = new File(Constants.SDCARD_STORE_PATH);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File file = new File(folder, fileName);
			file.deleteOnExit();
			try {
				// createNewFile returns false when the file already exists and throws only on an
				// I/O failure, which maps to the SD card error code.
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				return RESULT_CODE_SDCARD_ERROR;
			}
			// 生成xml文件
			FileOutputStream fileos = null;
			try {
				// FileOutputStream truncates existing content, so a backup with the same name
				// replaces the older one.
				fileos = new FileOutputStream(Constants.SDCARD_STORE_PATH
						+ fileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return RESULT_CODE_SDCARD_ERROR;
			}

			XmlSerializer serializer = Xml.newSerializer();
			try {
				serializer.setOutput(fileos, "UTF-8");
				// The declaration is written as standalone, with UTF-8 matching the encoding
				// passed to setOutput.
				serializer.startDocument(null, true);
				serializer.startTag(null, "groups");

				for (ContactGroup contactGroup : contactGroups) {
					// time is the numeric creation time as text, which importContactGroup reads
					// back with Long.valueOf.
					serializer.startTag(null, "group")
							.attribute(null, "name", contactGroup.getName())
							.attribute(null, "time",
									String.valueOf(contactGroup.getCreateTime()));

					// Each attendee needs an AddressEntry, because its address becomes the number
					// attribute.
					for (Iterator<Attendee> iterators = contactGroup
							.getAttendees().iterator(); iterators.hasNext();) {
						Attendee attendee = iterators.next();
						serializer
								.startTag(null, "contact")
								.attribute(null, "name",
										attendee.getAttendeeName())
								.attribute(null, "number",
										attendee.getAddressEntry().getAddress());
						serializer.endTag(null, "contact");
					}
					serializer.endTag(null, "group");
				}

				serializer.endTag(null, "groups");
				serializer.endDocument();
				serializer.flush();
				fileos.close();
			} catch (Exception e) {
				e.printStackTrace();
				return RESULT_CODE_UNKNOWN_ERROR;
			} finally {
				try {
					fileos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return code;
	}

	/**
	 * 导入联系人组信息
	 * 
	 * @param file
	 */
	public boolean importContactGroup(File file) {
		boolean result = true;

		InputStream is = null;
		// A missing file returns false without any parsing.
		if (file.exists()) {
			Document doc = null;
			try {
				is = new FileInputStream(file);
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// 不展开实体引用，避免外部实体注入
				factory.setExpandEntityReferences(false);
				DocumentBuilder db = factory.newDocumentBuilder();
				doc = db.parse(is);
				NodeList groupLists = doc.getDocumentElement()
						.getElementsByTagName("group");
				if (groupLists != null && groupLists.getLength() > 0) {
					for (int i = 0; i < groupLists.getLength(); i++) {
						Element group = (Element) groupLists.item(i);

						ContactGroup contactGroup = new ContactGroup();
						String groupName = group.getAttribute("name");
						String groupTimeStr = group.getAttribute("time");
						// Falls back to the import time when the time attribute cannot be parsed
						// as a long; for example, time="abc" keeps System.currentTimeMillis().
						long groupTime = System.currentTimeMillis();
						try {
							groupTime = Long.valueOf(groupTimeStr);
						} catch (Exception e) {
							e.printStackTrace();
						}
						contactGroup.setName(groupName);
						contactGroup.setCreateTime(groupTime);

						// Each contact becomes an Attendee with a new AddressEntry holding its
						// number.
						NodeList contactLists = group
								.getElementsByTagName("contact");
						for (int j = 0; j < contactLists.getLength(); j++) {
							Element contact = (Element) contactLists.item(j);
							String contactName = contact.getAttribute("name");
							String contactNumber = contact
									.getAttribute("number");
							Attendee attendee = new Attendee();
							attendee.setAttendeeName(contactName);
							AddressEntry addressEntry = new AddressEntry();
							addressEntry.setAddress(contactNumber);
							attendee.setAddressEntry(addressEntry);
							contactGroup.getAttendees().add(attendee);
						}
						// Groups are saved one by one as they are parsed. A failure partway leaves
						// the earlier groups stored even though the method returns false.
						saveContactGroup(contactGroup);
					}
				} else {
					// A well-formed document with no group elements also counts as a failed
					// import.
					result = false;
				}

			} catch (Exception e) {
				// Any parse, I/O or cast error yields false with no further detail.
				result = false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			result = false;
		}

		return result;
	}
}
