/*
 * Sets the changed flag inside notifyObservers itself, so one call reaches every request that
 * HttpUtils has registered.
 */
package com.chinamobile.icloud.im.sync.util;

import java.util.Observable;

/**
 * Tells the running HTTP requests that the sync was cancelled: each request observes it while it
 * runs and is aborted when it is notified.
 */
public class ConnObservable extends Observable {

    @Override
    public void notifyObservers() {
        // Observable notifies nobody unless it was marked as changed.
        setChanged();
        super.notifyObservers();
    }
}
