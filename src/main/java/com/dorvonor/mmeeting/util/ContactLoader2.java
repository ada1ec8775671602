package com.dorvonor.mmeeting.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

import com.dorvonor.mmeeting.util.ContactsList.Contact;

import java.util.ArrayList;

/**
 * {@link ContactLoader2} loads contacts from ContactsContract asynchronously.
 */
public final class ContactLoader2 {

    /**
     * One loader per process. Lists are built on background threads, and requests made while
     * loading are queued and answered once loading finishes.
     */
    private Context context;
    private ContactGroupsList groups;
    private ContactsList contacts;

    private ContactLoader2.ContactObserver onGroupsChange = new ContactObserver();
    private ContactLoader2.ContactObserver onContactsChange = new ContactObserver();
    /**
     * Start dirty, so the first user triggers a full load.
     */
    private volatile boolean contactChanged = true;
    private volatile boolean groupChanged = true;
    private volatile boolean observerRegistered = false;
    /**
     * The number of loads in progress. Read and written only under this instance's lock.
     */
    private int loading;
    
    private static ContactLoader2 instance = null;
    
    public static ContactLoader2 getDefaultLoader(Context context) {
    	if (instance == null)
    		instance = new ContactLoader2(context);
    	return instance;
    }
    
    public ContactLoader2(Context context) {
        this.context = context;
    }

    public boolean isContactChanged() {
		return contactChanged;
	}
	public boolean isGroupChanged() {
		return groupChanged;
	}

    /**
     * With a null handler, onChange is not tied to any looper. A change only raises a flag;
     * reloading waits until a caller asks for it.
     */
    private class ContactObserver extends ContentObserver {
        public ContactObserver() {
            super(null);
        }
        @Override
        public void onChange(boolean selfChange) {
        	// The two observers are told apart by identity: the groups observer versus the data
        	// observer.
        	if (this == onGroupsChange)
        		groupChanged = true;
        	else 
        		contactChanged = true;
        	super.onChange(selfChange);
        }
    };
    
    public void preload() {
    	synchronized (this) {
    		// Counted before the thread starts, so requests made right after this call are queued.
    		loading++;
    	}
    	Thread thread = new Thread() {
        	public void run() {
    			ContactGroupsList g = new ContactGroupsList(context);
    			ContactsList c = new ContactsList(context);
    			g.reload();
    			c.reload();
    			// New lists are published and the queue is flushed under the lock. This means no
    			// getter of another thread can enqueue between the flush and the count being lowered.
    			synchronized (ContactLoader2.this) {
    				groups = g;
    				contacts = c;
    				loadEnded();
    			}
    			// Observers are registered only once, including changes to descendant URIs.
    			if (!observerRegistered) {
					ContentResolver resolver = context.getContentResolver();
					resolver.registerContentObserver(ContactsContract.Groups.CONTENT_URI, true, onGroupsChange);
					resolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, onContactsChange);
					observerRegistered = true;
				}
    			contactChanged = false;
    			groupChanged = false;
        	}
        };
    	
    	thread.start();
    }

    public void reloadAll() {
    	synchronized (this) {
			// Counted before the thread starts, so requests made right after this call are queued.
			loading++;
		}
    	Thread thread = new Thread() {
    		public void run() {
    			ContactGroupsList g = new ContactGroupsList(context);
    			ContactsList c = new ContactsList(context);
    			g.reload();
    			c.reload();
    			synchronized (ContactLoader2.this) {
    				groups = g;
    				contacts = c;
    				loadEnded();
    			}
    			if (!observerRegistered) {
					ContentResolver resolver = context.getContentResolver();
					resolver.registerContentObserver(ContactsContract.Groups.CONTENT_URI, true, onGroupsChange);
					resolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, onContactsChange);
					observerRegistered = true;
				}
    			contactChanged = false;
    			groupChanged = false;
    		}
    	};
    	
    	thread.start();
    }
    
    public void reloadGroups() {
    	// mark as loading before starting, so callers asking right after get queued
    	synchronized (this) {
    		loading++;
    		// Until the new list arrives, no stale groups are handed out.
    		groups = null;
    	}
    	Thread thread = new Thread() {
    		public void run() {
    			ContactGroupsList g = new ContactGroupsList(context);
    			g.reload();
    			synchronized (ContactLoader2.this) {
    				groups = g;
    				// Contacts requests queued meanwhile are answered too, once no load is left.
    				loadEnded();
    			}
    			groupChanged = false;
    		}
    	};
    	
    	thread.start();
    }

    public void reloadContacts() {
    	// mark as loading before starting, so callers asking right after get queued
    	synchronized (this) {
    		loading++;
    		contacts = null;
    	}
    	Thread thread = new Thread() {
    		public void run() {
    			ContactsList c = new ContactsList(context);
    			c.reload();
    			synchronized (ContactLoader2.this) {
    				contacts = c;
    				// Groups requests queued meanwhile are answered too, once no load is left.
    				loadEnded();
    			}
    			contactChanged = false;
    		}
    	};
    	
    	thread.start();
    }
    
	/**
	 * Called under the lock as a load ends. The queues are answered once the last load ends. The
	 * count is lowered first, so a callback that asks again is answered at once. A callback queued
	 * by getGroupsAndContacts sits in both lists and is run once.
	 */
	private void loadEnded() {
		if (--loading == 0) {
			for (Callback cb : onGroupsLoadedCallbacks)
				runCallback(cb);
			for (Callback cb : onContactsLoadedCallbacks)
				if (!onGroupsLoadedCallbacks.contains(cb))
					runCallback(cb);
			onGroupsLoadedCallbacks.clear();
			onContactsLoadedCallbacks.clear();
		}
	}

	private static class Callback {
		public Handler handler;
		public GetContactsCallback callback;
	}
	/**
	 * With a handler, the callback is posted to that handler's thread and reads groups and
	 * contacts when it runs, not when it was queued. Without a handler, it runs on the calling
	 * thread, which may be a loader thread holding the lock.
	 */
	private void runCallback(final Callback cb) {
		if (cb.handler != null) {
			cb.handler.post (new Runnable() {
				public void run() {
					cb.callback.onGetContacts(groups, contacts);
				}
			});
		} else {
			cb.callback.onGetContacts(groups, contacts);
		}
	}

    private ArrayList<Callback> onGroupsLoadedCallbacks = new ArrayList<Callback>();
    private ArrayList<Callback> onContactsLoadedCallbacks = new ArrayList<Callback>();

    public static interface GetContactsCallback {
        void onGetContacts(ContactGroupsList allGroups, ContactsList allContacts);
    }
    
    /**
     * While loading, the request is queued for both lists. Otherwise it is answered at once, but
     * only if contacts exist; if nothing is loaded and nothing is loading, the request is dropped.
     */
    public void getGroupsAndContacts(GetContactsCallback callback, Handler handler) {
    	Callback cb = new Callback();
    	cb.callback = callback;
    	cb.handler = handler;
    	synchronized (this) {
    		if (loading > 0) {
        		onGroupsLoadedCallbacks.add(cb);
        		onContactsLoadedCallbacks.add(cb);
        		return;
        	}
		}
    	if (contacts != null)
    		runCallback(cb);
    }

    public void getGroups(GetContactsCallback callback, Handler handler) {
    	Callback cb = new Callback();
    	cb.callback = callback;
    	cb.handler = handler;
    	synchronized (this) {
    		if (loading > 0) {
        		onGroupsLoadedCallbacks.add(cb);
        		return;
        	}
    	}
    	if (groups != null) 
    		runCallback(cb);
    }

    public void getContacts(GetContactsCallback callback, Handler handler) {
    	Callback cb = new Callback();
    	cb.callback = callback;
    	cb.handler = handler;
    	synchronized (this) {
    		if (loading > 0) {
    			onContactsLoadedCallbacks.add(cb);
    			return;
    		}
		}
    	if (contacts != null) 
    		runCallback(cb);
    }
    
    /**
     * Null until the first load finishes.
     */
    public ArrayList<Contact> getContacts() {
        return contacts != null ? contacts.getAllContacts() : null;
    }

}
