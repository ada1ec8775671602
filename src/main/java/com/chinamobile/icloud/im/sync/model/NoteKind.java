/*
 * Note entry whose text is the inherited value, with no fields of its own.
 */
package com.chinamobile.icloud.im.sync.model;

public class NoteKind extends DataKind {

    public String getNote() {
        return value;
    }

    public void setNote(String note) {
        this.value = note;
    }
}
