/*
 * Turns the text the sync server sends back into model objects. parse cuts out the RESULT section
 * and reports it to ContactManager. It stops unless that section holds the line "result:1"; only
 * then does it store the new token on the Auth and build a VCardProperty from the ADD, REP, DEL
 * and STATE sections. section extracts each block, parseVCards and parseVCard rebuild one
 * RawContact per vCard using values and get, and parseStates turns colon-separated lines into
 * SyncStateInfo. getLoginMap and getJsonObj are separate helpers for JSON answers.
 */
package com.chinamobile.icloud.im.sync.platform;

import android.content.Context;

import com.chinamobile.icloud.im.sync.model.Auth;
import com.chinamobile.icloud.im.sync.model.EmailKind;
import com.chinamobile.icloud.im.sync.model.EventKind;
import com.chinamobile.icloud.im.sync.model.GroupMembershipKind;
import com.chinamobile.icloud.im.sync.model.IdentityKind;
import com.chinamobile.icloud.im.sync.model.ImKind;
import com.chinamobile.icloud.im.sync.model.NoteKind;
import com.chinamobile.icloud.im.sync.model.OrganizationKind;
import com.chinamobile.icloud.im.sync.model.PhoneKind;
import com.chinamobile.icloud.im.sync.model.RawContact;
import com.chinamobile.icloud.im.sync.model.RelationKind;
import com.chinamobile.icloud.im.sync.model.SipAddressKind;
import com.chinamobile.icloud.im.sync.model.StructuredNameKind;
import com.chinamobile.icloud.im.sync.model.StructuredPostalKind;
import com.chinamobile.icloud.im.sync.model.SyncAction;
import com.chinamobile.icloud.im.sync.model.SyncStateInfo;
import com.chinamobile.icloud.im.sync.model.WebsiteKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the sync server's answers. The answer to a commit is a RESULT section (the summary:
 * "result:", "add:", "replace:", "delete:" for the phone, "serverAddIds:", "serverUpdateIds:",
 * "serverDeleteIds:" for the server, and the new sync "token="), then the orders for the phone:
 * ADD and REP sections of vCards (as RawContact.toString writes them), a DEL section of
 * "DEL:phone id:server id" lines, and for an incremental sync a STATE section of
 * "state:phone id:server id" lines answering the MAP that was sent.
 */
public class VCardParser {

    /**
     * (?s) lets the body span lines, and the lazy group stops at the first END:VCARD, so each card
     * is matched on its own; both marker lines must end in "\n".
     */
    private static final Pattern VCARD = Pattern.compile("(?s)BEGIN:VCARD\n(.*?)END:VCARD\n");

    /**
     * (?m) anchors to each line, so the summary needs a line that is exactly "result:1";
     * "result:10" or " result:1" does not count.
     */
    private static final Pattern RESULT_OK = Pattern.compile("(?m)^result:1$");

    /**
     * Captures the rest of the first "token=" line, which may be empty; "." never crosses the line
     * end because DOTALL is not set.
     */
    private static final Pattern TOKEN = Pattern.compile("(?m)^token=(.*)$");

    /**
     * The fields of a flat JSON object as strings; what cannot be read is left out.
     */
    public static HashMap<String, String> getLoginMap(String json) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Only the JSONObject constructor can throw here, so text that is not a JSON object yields
        // an empty map, never a partial one.
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString gives numbers, booleans and nested objects as their text, so every
                // value in the map is a string.
                map.put(key, obj.optString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Nothing is caught, so malformed text reaches the caller as JSONException, unlike
     * getLoginMap.
     */
    public static JSONObject getJsonObj(String json) throws JSONException {
        return new JSONObject(json);
    }

    /**
     * Reads the answer to a commit. The summary goes to ContactManager.httpResponseText; the
     * orders are returned, or null when there is no answer or the server refused the commit.
     */
    public static VCardProperty parse(Context context, String orderStr, Auth auth)
            throws Exception {
        // Only the first RESULT block counts; without one nothing else in the answer is read and
        // the caller gets null.
        String result = section(orderStr, "RESULT");
        if (result == null)
            return null;
        // Reported before the result check, so the summary and full text of a refused commit still
        // reach ContactManager.
        ContactManager.getInstance().httpResponseText(result, orderStr);
        if (!RESULT_OK.matcher(result).find())
            return null;
        // The token is taken only from an accepted answer; a refused commit, or an answer with no
        // token line, leaves the Auth's token as it was.
        Matcher token = TOKEN.matcher(result);
        if (token.find())
            auth.setToken(token.group(1));

        VCardProperty property = new VCardProperty();
        // A missing ADD or REP section gives an empty list, not null, because parseVCards returns
        // an empty list for null text.
        property.setNewContacts(parseVCards(section(orderStr, "ADD"), SyncAction.ADD));
        property.setUpdateContacts(parseVCards(section(orderStr, "REP"), SyncAction.REP));
        ArrayList<RawContact> deleteContacts = new ArrayList<RawContact>();
        // DEL lines have the same three-field form as state lines, so parseStates reads them. Each
        // becomes a bare RawContact carrying only the two ids and the DEL state; for example
        // "DEL:12:3456" gives contact id 12 and server id 3456.
        for (SyncStateInfo info : parseStates(section(orderStr, "DEL"))) {
            RawContact contact = new RawContact();
            contact.setContactId(info.getContactId());
            contact.setServerContactId(info.getServerContactId());
            contact.setState(SyncAction.DEL);
            deleteContacts.add(contact);
        }
        property.setDeleteContacts(deleteContacts);
        // Like the other sections, an absent STATE section gives an empty list.
        property.setServerStates(parseStates(section(orderStr, "STATE")));
        return property;
    }

    /**
     * The text between "BEGIN:name" and "END:name", or null when there is no such section.
     */
    private static String section(String text, String name) {
        // Null text gives null, the same as a missing section.
        if (text == null)
            return null;
        // The name is inserted into the pattern unescaped, so it must hold no regex
        // metacharacters. The lazy group ends at the first matching END line, and both markers
        // need "\n" after them.
        Matcher m = Pattern.compile("(?s)BEGIN:" + name + "\n(.*?)END:" + name + "\n")
                .matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static ArrayList<SyncStateInfo> parseStates(String text) {
        // An absent section gives an empty list, so callers can iterate without a null check.
        ArrayList<SyncStateInfo> states = new ArrayList<SyncStateInfo>();
        if (text == null)
            return states;
        // split drops trailing empty strings. Blank or malformed lines fail the three-part test
        // below and are skipped.
        for (String line : text.split("\n")) {
            String[] parts = line.split(":");
            // Needs exactly three colon-separated fields: "DEL:12", or a line with an extra colon,
            // is ignored rather than rejected.
            if (parts.length == 3) {
                SyncStateInfo info = new SyncStateInfo();
                info.setState(SyncAction.valueOf(parts[0]));
                // A non-numeric id makes parseLong throw NumberFormatException, which propagates
                // out of parse.
                info.setContactId(Long.parseLong(parts[1]));
                info.setServerContactId(Long.parseLong(parts[2]));
                states.add(info);
            }
        }
        return states;
    }

    private static ArrayList<RawContact> parseVCards(String text, SyncAction state) {
        // Text outside BEGIN/END:VCARD pairs is ignored; null text gives an empty list.
        ArrayList<RawContact> contacts = new ArrayList<RawContact>();
        if (text == null)
            return contacts;
        Matcher m = VCARD.matcher(text);
        while (m.find()) {
            RawContact contact = parseVCard(m.group(1));
            // Every contact in a section gets that section's action, ADD or REP, because the card
            // itself carries none.
            contact.setState(state);
            contacts.add(contact);
        }
        return contacts;
    }

    /**
     * The inverse of RawContact.toString.
     */
    private static RawContact parseVCard(String card) {
        // One RawContact is filled line by line. Repeated list properties such as TEL or EMAIL add
        // entries, while repeated N, FN, X-PHONETIC-NAME or NICKNAME lines overwrite the name
        // fields.
        RawContact contact = new RawContact();
        StructuredNameKind name = contact.getStructuredName();
        for (String line : card.split("\n")) {
            // The first colon ends the property part, so colons inside the value, as in a URL,
            // stay in the value; lines with no colon are skipped.
            int colon = line.indexOf(':');
            if (colon < 0)
                continue;
            // Only the TYPE and PROTOCOL parameters are read, as integers, and both default to 0
            // when absent. For example "X-IM;TYPE=3;PROTOCOL=5:abc" gives type 3, protocol 5 and
            // value "abc". A non-numeric TYPE throws NumberFormatException.
            String[] params = line.substring(0, colon).split(";");
            String property = params[0];
            int type = 0;
            int protocol = 0;
            for (int i = 1; i < params.length; i++) {
                if (params[i].startsWith("TYPE="))
                    type = Integer.parseInt(params[i].substring(5));
                else if (params[i].startsWith("PROTOCOL="))
                    protocol = Integer.parseInt(params[i].substring(9));
            }
            // values always returns at least one element, so v.get(0) below is in range; an empty
            // X-RAWID or X-SID value still fails in parseLong.
            List<String> v = values(line.substring(colon + 1));
            // Property names are compared exactly and case-sensitively; any name not matched below
            // is ignored without error.
            if (property.equals("X-RAWID")) {
                contact.setContactId(Long.parseLong(v.get(0)));
            } else if (property.equals("X-SID")) {
                contact.setServerContactId(Long.parseLong(v.get(0)));
            } else if (property.equals("N")) {
                // N components are family;given;middle;prefix;suffix, and missing or empty ones
                // become null through get.
                name.setFamilyName(get(v, 0));
                name.setGivenName(get(v, 1));
                name.setMiddleName(get(v, 2));
                name.setPrefix(get(v, 3));
                name.setSuffix(get(v, 4));
            } else if (property.equals("FN")) {
                name.setDisplayName(get(v, 0));
            } else if (property.equals("X-PHONETIC-NAME")) {
                name.setPhoneticFamilyName(get(v, 0));
                name.setPhoneticGivenName(get(v, 1));
                name.setPhoneticMiddleName(get(v, 2));
            } else if (property.equals("NICKNAME")) {
                name.setNickName(get(v, 0));
            } else if (property.equals("TEL")) {
                PhoneKind phone = new PhoneKind();
                phone.setNumber(get(v, 0));
                phone.setType(type);
                contact.getPhones().add(phone);
            } else if (property.equals("EMAIL")) {
                EmailKind email = new EmailKind();
                email.setAddress(get(v, 0));
                email.setType(type);
                contact.getEmails().add(email);
            } else if (property.equals("ADR")) {
                StructuredPostalKind postal = new StructuredPostalKind();
                postal.setType(type);
                // ADR components in order: formatted address, street, PO box, neighborhood, city,
                // region, postcode, country.
                postal.setFormatted_address(get(v, 0));
                postal.setStreet(get(v, 1));
                postal.setPobox(get(v, 2));
                postal.setNeighborhood(get(v, 3));
                postal.setCity(get(v, 4));
                postal.setRegion(get(v, 5));
                postal.setPostcode(get(v, 6));
                postal.setCountry(get(v, 7));
                contact.getStructuredPostals().add(postal);
            } else if (property.equals("ORG")) {
                OrganizationKind organization = new OrganizationKind();
                organization.setType(type);
                // ORG components in order: company, department, title, job description, symbol,
                // phonetic name, office location.
                organization.setCompany(get(v, 0));
                organization.setDepartment(get(v, 1));
                organization.setTitle(get(v, 2));
                organization.setJobDescription(get(v, 3));
                organization.setSymbol(get(v, 4));
                organization.setPhoneticName(get(v, 5));
                organization.setOfficeLocation(get(v, 6));
                contact.getOrganizations().add(organization);
            } else if (property.equals("URL")) {
                WebsiteKind website = new WebsiteKind();
                website.setUrl(get(v, 0));
                website.setType(type);
                contact.getWebsites().add(website);
            } else if (property.equals("NOTE")) {
                NoteKind note = new NoteKind();
                note.setNote(get(v, 0));
                contact.getNotes().add(note);
            } else if (property.equals("X-EVENT")) {
                EventKind event = new EventKind();
                event.setStartDate(get(v, 0));
                event.setType(type);
                contact.getEvents().add(event);
            } else if (property.equals("X-IM")) {
                ImKind im = new ImKind();
                im.setValue(get(v, 0));
                im.setType(type);
                im.setProtocol(protocol);
                contact.getIms().add(im);
            } else if (property.equals("X-SIP")) {
                SipAddressKind sip = new SipAddressKind();
                sip.setAddress(get(v, 0));
                sip.setType(type);
                contact.getSipAddress().add(sip);
            } else if (property.equals("X-RELATION")) {
                RelationKind relation = new RelationKind();
                relation.setName(get(v, 0));
                relation.setType(type);
                contact.getRelations().add(relation);
            } else if (property.equals("X-IDENTITY")) {
                IdentityKind identity = new IdentityKind();
                identity.setIdentity(get(v, 0));
                identity.setNamespace(get(v, 1));
                contact.getIdentitys().add(identity);
            } else if (property.equals("X-GROUP")) {
                GroupMembershipKind group = new GroupMembershipKind();
                group.setGroupSource(get(v, 0));
                contact.getGroups().add(group);
            }
        }
        return contact;
    }

    /**
     * Splits a value at the ";" that are not escaped and undoes the escapes.
     */
    private static List<String> values(String text) {
        List<String> values = new ArrayList<String>();
        StringBuilder value = new StringBuilder();
        // Backslash escapes are undone as they are read. "\n" and "\r" become line-break
        // characters, and any other escaped character, ";" and "\" included, is kept literally
        // without splitting; for example a\;b;c gives ["a;b", "c"].
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash as the last character has nothing to escape and is kept as an ordinary
            // character.
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                value.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else if (c == ';') {
                values.add(value.toString());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        // The last value is always added, so an empty string gives one empty value and "a;" gives
        // ["a", ""].
        values.add(value.toString());
        return values;
    }

    /**
     * An empty or missing value is null.
     */
    private static String get(List<String> values, int index) {
        // For example, with values ["x", ""], index 0 gives "x", index 1 gives null because it is
        // empty, and index 4 gives null because it is out of range.
        return index < values.size() && values.get(index).length() > 0 ? values.get(index)
                : null;
    }
}
