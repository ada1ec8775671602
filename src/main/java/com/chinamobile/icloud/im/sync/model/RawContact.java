/*
 * Models one raw contact as a single structured name plus one list per data kind, along with its
 * phone id, its server id and its sync state. The lists are created empty and handed out directly
 * by their getters, so callers fill them in place. ContactOperations reads them to build provider
 * data rows. toString turns them into the uploaded vCard, and SyncContentProducer writes
 * getMApItem's line into the MAP section of an ACK.
 */
package com.chinamobile.icloud.im.sync.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One raw contact of the phone with all its data rows, as it is uploaded to and downloaded from
 * the server. toString() gives the vCard that is uploaded; it carries the raw contact's id on the
 * phone (X-RAWID) and on the server (X-SID), so that the server's orders can point back at it.
 */
public class RawContact {

    // 本地联系人ID
    long contactId;

    // 服务器端联系人ID
    long serverContactId;

    /**
     * Only a setter exists for deleted and dirty, and neither flag affects toString or getMApItem.
     */
    boolean deleted;

    boolean dirty;

    // 同步状态
    SyncAction state;

    /**
     * Always present, so toString and ContactOperations read the name without a null check.
     */
    StructuredNameKind structuredName = new StructuredNameKind();

    /**
     * Each list starts empty and is never replaced; its getter returns the live list, so adding to
     * that list changes this contact.
     */
    List<PhoneKind> phones = new ArrayList<PhoneKind>();

    List<EmailKind> emails = new ArrayList<EmailKind>();

    List<StructuredPostalKind> structuredPostals = new ArrayList<StructuredPostalKind>();

    List<OrganizationKind> organizations = new ArrayList<OrganizationKind>();

    List<WebsiteKind> websites = new ArrayList<WebsiteKind>();

    List<NoteKind> notes = new ArrayList<NoteKind>();

    List<EventKind> events = new ArrayList<EventKind>();

    List<ImKind> ims = new ArrayList<ImKind>();

    List<SipAddressKind> sipAddress = new ArrayList<SipAddressKind>();

    List<RelationKind> relations = new ArrayList<RelationKind>();

    List<IdentityKind> identitys = new ArrayList<IdentityKind>();

    List<GroupMembershipKind> groups = new ArrayList<GroupMembershipKind>();

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public long getServerContactId() {
        return serverContactId;
    }

    public void setServerContactId(long serverContactId) {
        this.serverContactId = serverContactId;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public SyncAction getState() {
        return state;
    }

    public void setState(SyncAction state) {
        this.state = state;
    }

    public StructuredNameKind getStructuredName() {
        return structuredName;
    }

    public List<PhoneKind> getPhones() {
        return phones;
    }

    public List<EmailKind> getEmails() {
        return emails;
    }

    public List<StructuredPostalKind> getStructuredPostals() {
        return structuredPostals;
    }

    public List<OrganizationKind> getOrganizations() {
        return organizations;
    }

    public List<WebsiteKind> getWebsites() {
        return websites;
    }

    public List<NoteKind> getNotes() {
        return notes;
    }

    public List<EventKind> getEvents() {
        return events;
    }

    public List<ImKind> getIms() {
        return ims;
    }

    public List<SipAddressKind> getSipAddress() {
        return sipAddress;
    }

    public List<RelationKind> getRelations() {
        return relations;
    }

    public List<IdentityKind> getIdentitys() {
        return identitys;
    }

    public List<GroupMembershipKind> getGroups() {
        return groups;
    }

    /**
     * The line of the MAP section of an incremental sync: "state:local id:server id".
     */
    public String getMApItem() {
        // E.g. state ADD, contactId 12 and serverContactId 0 give "ADD:12:0\n". The trailing
        // newline lets SyncContentProducer append lines back to back.
        return state + ":" + contactId + ":" + serverContactId + "\n";
    }

    /**
     * The vCard of this contact. Structured values are ";"-separated; "\", ";" and line breaks
     * inside a value are escaped. Types are the provider's integer types.
     */
    @Override
    public String toString() {
        // The two id lines are always written, even as 0, unlike the properties below, which are
        // dropped when all their values are null.
        StringBuilder sb = new StringBuilder("BEGIN:VCARD\nVERSION:3.0\n");
        sb.append("X-RAWID:").append(contactId).append('\n');
        sb.append("X-SID:").append(serverContactId).append('\n');
        StructuredNameKind n = structuredName;
        // The components run family, given, middle, prefix, suffix, which is not the DATA1..DATA9
        // order ContactOperations uses for the name row.
        append(sb, "N", n.getFamilyName(), n.getGivenName(), n.getMiddleName(), n.getPrefix(),
                n.getSuffix());
        append(sb, "FN", n.getDisplayName());
        append(sb, "X-PHONETIC-NAME", n.getPhoneticFamilyName(), n.getPhoneticGivenName(),
                n.getPhoneticMiddleName());
        append(sb, "NICKNAME", n.getNickName());
        // TYPE is the raw integer from getType, e.g. "TEL;TYPE=2:...", and a kind whose type was
        // never set prints 0. Types and protocols are joined by concatenation, so they are not
        // escaped.
        for (PhoneKind phone : phones)
            append(sb, "TEL;TYPE=" + phone.getType(), phone.getNumber());
        for (EmailKind email : emails)
            append(sb, "EMAIL;TYPE=" + email.getType(), email.getAddress());
        // The formatted address comes first, then the seven parts. A postal with only a city gives
        // ":;;;;city;;;", so each part keeps its position.
        for (StructuredPostalKind p : structuredPostals)
            append(sb, "ADR;TYPE=" + p.getType(), p.getFormatted_address(), p.getStreet(),
                    p.getPobox(), p.getNeighborhood(), p.getCity(), p.getRegion(),
                    p.getPostcode(), p.getCountry());
        for (OrganizationKind o : organizations)
            append(sb, "ORG;TYPE=" + o.getType(), o.getCompany(), o.getDepartment(),
                    o.getTitle(), o.getJobDescription(), o.getSymbol(), o.getPhoneticName(),
                    o.getOfficeLocation());
        for (WebsiteKind website : websites)
            append(sb, "URL;TYPE=" + website.getType(), website.getUrl());
        for (NoteKind note : notes)
            append(sb, "NOTE", note.getNote());
        for (EventKind event : events)
            append(sb, "X-EVENT;TYPE=" + event.getType(), event.getStartDate());
        for (ImKind im : ims)
            append(sb, "X-IM;TYPE=" + im.getType() + ";PROTOCOL=" + im.getProtocol(),
                    im.getValue());
        for (SipAddressKind sip : sipAddress)
            append(sb, "X-SIP;TYPE=" + sip.getType(), sip.getAddress());
        for (RelationKind relation : relations)
            append(sb, "X-RELATION;TYPE=" + relation.getType(), relation.getName());
        for (IdentityKind identity : identitys)
            append(sb, "X-IDENTITY", identity.getIdentity(), identity.getNamespace());
        for (GroupMembershipKind group : groups)
            append(sb, "X-GROUP", group.getGroupSource());
        // END:VCARD is always written, so a contact with no data still yields a five-line card
        // holding only the ids.
        return sb.append("END:VCARD\n").toString();
    }

    /**
     * Appends "property:value;value...", or nothing when every value is null. A null value keeps
     * its place as an empty one.
     */
    private static void append(StringBuilder sb, String property, String... values) {
        StringBuilder line = new StringBuilder(property).append(':');
        boolean empty = true;
        for (int i = 0; i < values.length; i++) {
            if (i != 0)
                line.append(';');
            // A null adds only the separator already written. Only non-null values are escaped,
            // and only they clear the empty flag.
            if (values[i] != null) {
                empty = false;
                // The backslash is escaped first, so the backslashes added for ";" and line breaks
                // are not doubled again; e.g. a;b\c becomes a\;b\\c.
                line.append(values[i].replace("\\", "\\\\").replace(";", "\\;")
                        .replace("\r", "\\r").replace("\n", "\\n"));
            }
        }
        // An all-null line is dropped whole, but an empty string counts as present and keeps its
        // line.
        if (!empty)
            sb.append(line).append('\n');
    }
}
