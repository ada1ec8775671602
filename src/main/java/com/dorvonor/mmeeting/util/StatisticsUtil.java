/*
 * Decides which analytics event to report for a user operation, based on which tracked screens are
 * currently marked open. Screens are switched on and off through setToggleActivity, and a few
 * flags are set separately. operationEvent then sends one event ID, or none, through the shared
 * LogAgent. init must run first, because it creates the agent and the flag map that every tracing
 * method reads.
 */
package com.dorvonor.mmeeting.util;

import android.content.Context;

import java.util.HashMap;

import net.solradex.analytics.android.LogAgent;

public class StatisticsUtil {
	private static final String TAG = StatisticsUtil.class.getSimpleName();
	private static final String CONFERENCE_LIST="com.dorvonor.mmeeting.ConferenceListActivity";
	private static final String CONFERENCE_DETAIL="com.dorvonor.mmeeting.ConferenceDetailActivity";
	private static final String SETTINGS="com.dorvonor.mmeeting.SettingsActivity";
	private static final String CONTACT_LIST="com.dorvonor.mmeeting.ContactListActivity";
	private static final String GROUP_LIST="com.dorvonor.mmeeting.GroupListActivity";
	
	private static final String GROUP_DETAIL="com.dorvonor.mmeeting.GroupDetailActivity";
	
	/**
	 * These six names are the only keys put into toggleActivity, so they are the only screens
	 * whose state is tracked.
	 */
	private static String[] traceActivity={CONFERENCE_LIST, CONFERENCE_DETAIL, SETTINGS, CONTACT_LIST, GROUP_LIST, GROUP_DETAIL};
	/**
	 * Stays null until init runs; after a reset every key maps to false.
	 */
	private static HashMap<String, Boolean> toggleActivity;
	
	public static final int TRACING_GOTO_REGISTER = 0;
	public static final int TRACING_REGISTER = 1;
	public static final int TRACING_REGISTER_CONFIRM= 2;
	public static final int TRACING_CREATE_CONF_CONFIRM = 3;
	public static final int TRACING_GROUP_EDIT_CONFIRM = 4;
	public static final int TRACING_GROUP_EDIT_ADD_CONTACT = 5;
	
	/**
	 * Chooses between two event IDs in several branches, for example "0091" or "0086" when going
	 * to register from the contact list.
	 */
	private static boolean traceIsImmediate = false;
	private static boolean loginButtonFromSetting = false;
	
	private static LogAgent logAgent;
	
	/**
	 * Calling init again replaces the agent and closes every tracked screen.
	 */
	public static void init(Context ctx) {
		logAgent=new LogAgent(ctx);
		resetToggleActivity();
	}
	public static LogAgent getLogAgent() {
		return logAgent;
	}
	/**
	 * Before init the agent is null, so the id is silently dropped.
	 */
	public static void setPhoneNumber(String id) {
		if (logAgent != null) {
			logAgent.setPhoneNumber(id);
		}
	}
	static class MyLogAgent extends LogAgent {
		public MyLogAgent(Context ctx) {
			super(ctx);
		}
		@Override
		public void onEvent(String eventId) {
			LogUtils.e(TAG, "eventId=" + eventId);
			super.onEvent(eventId);
		}
	}
	/**
	 * Reuses the existing map if there is one, then puts every traced name back at false.
	 */
	private static void resetToggleActivity() {
		if(toggleActivity != null)
			toggleActivity.clear();
		else
			toggleActivity = new HashMap<String, Boolean>();
		
		for(String value : traceActivity) {
			toggleActivity.put(value, false);
		}
	}
	/**
	 * remove returns non-null only for a key already present, so an untracked name is ignored and
	 * never added to the map.
	 */
	public static void setToggleActivity(String activityName, boolean isOpen) {
		if(toggleActivity.remove(activityName) != null)
			toggleActivity.put(activityName, isOpen);
	}
	/**
	 * Codes outside 0 to 5 send nothing.
	 */
	public static void operationEvent(int operation) {
		switch(operation)
		{
		case TRACING_GOTO_REGISTER:
			tracingGotoRegister();
			break;
		case TRACING_REGISTER:
			tracingRegister();
			break;
		case TRACING_REGISTER_CONFIRM:
			tracingRegisterConfirm();
			break;
		case TRACING_CREATE_CONF_CONFIRM:
			tracingCreateConferenceConfirm();
			break;
		case TRACING_GROUP_EDIT_CONFIRM:
			tracingGroupEditConfirm();
			break;
		case TRACING_GROUP_EDIT_ADD_CONTACT:
			tracingGroupEditAddContact();
			break;
		}
	}
	
	public static void setIsImmediate(boolean value) {
		traceIsImmediate = value;
	}
	
	public static void setLoginButtonFromSetting(boolean value) {
		loginButtonFromSetting = value;
	}
	
	public static boolean IsImmediate() {
		return traceIsImmediate;
	}
	
	/**
	 * The first open screen in the chain decides the event, and here settings is checked before
	 * the conference list. If both are open and loginButtonFromSetting is false, nothing is sent.
	 * tracingRegister would instead send "0075", provided the detail screen is closed.
	 */
	private static void tracingGotoRegister() {
		if(toggleActivity.get(SETTINGS)) {
			if(loginButtonFromSetting) {
				getLogAgent().onEvent("0080");
			}
		} else if(toggleActivity.get(CONFERENCE_LIST)) {
			if(!toggleActivity.get(CONFERENCE_DETAIL)) {
				getLogAgent().onEvent("0074");
			}
		} else if(toggleActivity.get(CONTACT_LIST)) {
			if(traceIsImmediate) {
				getLogAgent().onEvent("0091");
			} else {
				getLogAgent().onEvent("0086");
			}
		}
	}

	private static void tracingRegister() {
		if(toggleActivity.get(CONFERENCE_LIST)) {
			if(!toggleActivity.get(CONFERENCE_DETAIL)) {
				getLogAgent().onEvent("0075");
			}
		} else if(toggleActivity.get(SETTINGS)) {
			if(loginButtonFromSetting) {
				getLogAgent().onEvent("0081");
			}
		} else if(toggleActivity.get(CONTACT_LIST)) {
			if(traceIsImmediate) {
				getLogAgent().onEvent("0092");
			} else {
				getLogAgent().onEvent("0087");
			}
		} 
	}

	private static void tracingRegisterConfirm() {
		if(toggleActivity.get(CONFERENCE_LIST)) {
			if(!toggleActivity.get(CONFERENCE_DETAIL)) {
				getLogAgent().onEvent("0076");
			}
		} else if(toggleActivity.get(SETTINGS)) {
			if(loginButtonFromSetting) {
				getLogAgent().onEvent("0082");
			}
		} else if(toggleActivity.get(CONTACT_LIST)) {
			if(traceIsImmediate) {
				getLogAgent().onEvent("0093");
			} else {
				getLogAgent().onEvent("0088");
			}
		} 
	}
	/**
	 * The settings screen plays no part here. The group list is only reached when neither the
	 * conference list nor the contact list is open.
	 */
	private static void tracingCreateConferenceConfirm() {
		if(toggleActivity.get(CONFERENCE_LIST)) {
			if(!toggleActivity.get(CONFERENCE_DETAIL)) {
				if(traceIsImmediate)
				{
					getLogAgent().onEvent("0106");
				}
				else
				{
					getLogAgent().onEvent("0099");
				}
			}
		} else if(toggleActivity.get(CONTACT_LIST)) {
			if(traceIsImmediate)
			{
				getLogAgent().onEvent("0114");
			}
			else
			{
				getLogAgent().onEvent("0112");
			}
		} else if(toggleActivity.get(GROUP_LIST)) {
			if(traceIsImmediate)
			{
				getLogAgent().onEvent("0120");
			}
			else
			{
				getLogAgent().onEvent("0118");
			}
		}
	}
	private static void tracingGroupEditAddContact() {
		if(!toggleActivity.get(GROUP_DETAIL)) {
			getLogAgent().onEvent("0124");
		}
	}
	/**
	 * The reset after the event closes every screen, so later events find nothing open until
	 * setToggleActivity is called again.
	 */
	private static void tracingGroupEditConfirm() {
		if(!toggleActivity.get(GROUP_DETAIL)) {
			getLogAgent().onEvent("0125");
		}
		resetToggleActivity();
	}
}
