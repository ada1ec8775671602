/*
 * Builds a sync request body for HttpClient's ContentProducer. writeTo writes the text sections as
 * UTF-8, then streams the commit file's bytes unchanged after them. Each constructor sets the
 * action, the auth and at most one payload field, and writeTo emits only the sections whose field
 * is non-null. Auth and ContactManager are read at write time, not at construction.
 */
package com.chinamobile.icloud.im.sync.platform;

import com.chinamobile.icloud.im.sync.model.Auth;
import com.chinamobile.icloud.im.sync.model.RawContact;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ContentProducer;
import org.json.JSONArray;

/**
 * Writes the body of a request to the sync server: an AUTH section with the action and the login,
 * then what the action sends (the contacts file, a JSON text, a list of ids, or the ACK of the
 * orders applied).
 */
public class SyncContentProducer implements ContentProducer {

    private int action;

    private Auth auth;

    // 仅认证（握手）
    private boolean isAuth;

    private String json;

    /**
     * Rendered as a JSON array by JSONArray's collection constructor; the element types are not
     * checked here.
     */
    private List<?> ids;

    private File file;

    private VCardProperty property;

    public SyncContentProducer(int action, Auth auth) {
        this.action = action;
        this.auth = auth;
    }

    /**
     * The handshake that comes before a sync.
     */
    public SyncContentProducer(int action, Auth auth, boolean isAuth) {
        this(action, auth);
        this.isAuth = isAuth;
    }

    public SyncContentProducer(int action, Auth auth, String json) {
        this(action, auth);
        this.json = json;
    }

    public SyncContentProducer(int action, Auth auth, List<?> ids) {
        this(action, auth);
        this.ids = ids;
    }

    /**
     * The commit: the file holds the vCards of the contacts, and the MAP section of an
     * incremental sync.
     */
    public SyncContentProducer(int action, Auth auth, File file) {
        this(action, auth);
        this.file = file;
    }

    /**
     * The ACK of an incremental sync: a MAP line for each order applied, with the phone's id.
     */
    public SyncContentProducer(int action, Auth auth, VCardProperty property) {
        this(action, auth);
        this.property = property;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Every header line is written even when its value is null, because value() turns a null
        // into an empty string; e.g. no token gives "token=\n".
        StringBuilder sb = new StringBuilder("BEGIN:AUTH\n");
        sb.append("action=").append(action).append('\n');
        sb.append("mcontact_session=").append(value(auth.getmContact_session())).append('\n');
        sb.append("imei=").append(value(auth.getImei())).append('\n');
        sb.append("version=").append(ContactManager.getInstance().getVersion()).append('\n');
        sb.append("from=").append(ContactManager.getInstance().getFrom()).append('\n');
        sb.append("token=").append(value(auth.getToken())).append('\n');
        if (isAuth)
            sb.append("auth=1\n");
        sb.append("END:AUTH\n");
        // The JSON text is inserted as it is, without escaping, and END:JSON goes on its own line
        // after it.
        if (json != null)
            sb.append("BEGIN:JSON\n").append(json).append("\nEND:JSON\n");
        if (ids != null)
            sb.append("BEGIN:JSON\n").append(new JSONArray(ids)).append("\nEND:JSON\n");
        if (property != null) {
            sb.append("BEGIN:MAP\n");
            // New, updated and deleted lines go in that order, and appendMap skips a null list.
            appendMap(sb, property.getNewContacts());
            appendMap(sb, property.getUpdateContacts());
            appendMap(sb, property.getDeleteContacts());
            sb.append("END:MAP\n");
        }
        // The header is written before the file, so the file's bytes follow the last section
        // directly.
        out.write(sb.toString().getBytes("UTF-8"));
        if (file != null) {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks, so the file is never held in memory whole.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                // Closed in finally, so a failed write does not leave the file open; the output
                // stream is only flushed and is left open for the caller.
                in.close();
            }
        }
        out.flush();
    }

    private static void appendMap(StringBuilder sb, ArrayList<RawContact> contacts) {
        if (contacts != null) {
            for (RawContact contact : contacts)
                sb.append(contact.getMApItem());
        }
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }
}
