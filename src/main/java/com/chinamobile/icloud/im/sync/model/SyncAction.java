/*
 * RawContact.getMApItem prints the constant names verbatim in MAP lines, so renaming a constant
 * changes what the server receives.
 */
package com.chinamobile.icloud.im.sync.model;

/**
 * State of a contact in a sync: ADD, REP and DEL are changes on the phone (and the orders the
 * server sends for the phone); SeverADD, SeverREP and ServerDEL are the server's answers to them.
 */
public enum SyncAction {
    ADD, REP, DEL, SeverADD, SeverREP, ServerDEL
}
