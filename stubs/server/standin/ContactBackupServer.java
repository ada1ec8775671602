/*
 * Stand-in for the contact backup server (host 203.0.113.35; see README). It keeps, per account,
 * the vCards it is sent, each under a server id and linked to the raw contact id on the phone it
 * last came from, and answers from that store. Accounts are those of the tokens the
 * contacts-service login issued (CloudTokens); any other session is refused.
 *
 * GET  /mcontact_api.php?action=queryContactCount&mcontact_session=T
 *      answers {"result":"1","contact_count":"N"}.
 * POST /m139/client_index.php, body "BEGIN:AUTH\nkey=value...\nEND:AUTH\n" then the payload:
 *  - auth=1: the handshake, answered with the login JSON in an AUTH section and, for a phone
 *    that sends its device id (imei=), an RSP section (uuid=, enableSync=, token=);
 *  - action 4 (upload): the store becomes the phone's vCards; 5 (download): orders to make the
 *    phone the store (ADD and REP vCards, DEL lines); 2 (merge): contacts only on one side are
 *    copied to the other; 3 (incremental): the MAP lines ("ADD|REP|DEL:phone id:server id") are
 *    applied and answered in STATE lines, and the phone is sent the contacts it does not have yet
 *    and the deletions it has not acknowledged. The answer starts with the RESULT summary;
 *  - action 20: the ACK of an incremental sync's orders (MAP lines with the phone's new ids);
 *  - action 11: the list {"result":1,"contacts":[{"id":..,"vcard":..}]}; 14: delete the ids of the
 *    JSON array sent, {"result":1,"successCount":n,"failcount":n}.
 * Contacts on both sides are matched by the phone's id they are linked to, then by equal vCards;
 * the links are to the ids of one phone per account.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactBackupServer implements HttpHandler {

    private static final Pattern VCARD = Pattern.compile("(?s)BEGIN:VCARD\n.*?END:VCARD\n");

    private static final Map<String, Store> stores = new HashMap<String, Store>();

    private static long lastId;

    private static final class Card {
        long sid;
        long rawId;
        String body;
    }

    private static final class Store {
        final long userId = ++lastId;
        final Map<Long, Card> cards = new LinkedHashMap<Long, Card>();
        /** Server id to phone id of the contacts deleted here that the phone still has. */
        final Map<Long, Long> removed = new LinkedHashMap<Long, Long>();
        int commits;
    }

    /** The vCards stored for the account, as the server sends them, in the order stored. */
    public static synchronized List<String> cards(String account) {
        List<String> list = new ArrayList<String>();
        for (Card card : store(account).cards.values()) {
            list.add(vCard(card));
        }
        return list;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        try {
            if (path.equals("/mcontact_api.php")) {
                Map<String, String> params = StandInServer.params(exchange);
                String account = CloudTokens.accountOf(params.get("mcontact_session"));
                reply = account == null ? "{\"result\":\"0\"}"
                        : "{\"result\":\"1\",\"contact_count\":\"" + count(account) + "\"}";
            } else if (path.equals("/m139/client_index.php")) {
                reply = post(new String(StandInServer.body(exchange), "UTF-8"));
            } else {
                reply = null;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (reply == null) {
            StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
        } else {
            StandInServer.reply(exchange, 200, "text/plain; charset=UTF-8",
                    reply.getBytes("UTF-8"));
        }
    }

    private static synchronized int count(String account) {
        return store(account).cards.size();
    }

    private static synchronized String post(String body) throws JSONException {
        Map<String, String> header = new HashMap<String, String>();
        String head = section(body, "AUTH");
        for (String line : (head == null ? "" : head).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                header.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        String token = header.get("mcontact_session");
        String account = CloudTokens.accountOf(token);
        int action = Integer.parseInt(header.get("action"));
        boolean handshake = "1".equals(header.get("auth"));
        if (account == null) {
            String refused = "BEGIN:AUTH\n{\"result\":\"0\",\"error_code\":\"401\","
                    + "\"error_message\":\"unknown session\"}\nEND:AUTH\n";
            if (handshake) {
                return refused + "BEGIN:RSP\nuuid=\nenableSync=1\nEND:RSP\n";
            } else if (action == 11 || action == 14) {
                return refused + "BEGIN:JSON\n{\"result\":0}\nEND:JSON";
            }
            return "BEGIN:RESULT\nresult:0\nEND:RESULT\n";
        }
        Store store = store(account);
        String auth = "BEGIN:AUTH\n" + new JSONObject().put("result", "1")
                .put("user_id", account).put("contact_user_id", String.valueOf(store.userId))
                .put("mobile", account).put("mcontact_session", token).put("session_key", "")
                .put("ccid", "").put("error_code", "0").put("error_message", "")
                .put("upgrade_status", "0").put("title", "").put("content", "")
                .put("upgrade_url", "").put("password", "1") + "\nEND:AUTH\n";
        if (handshake) {
            String imei = header.get("imei");
            if (imei == null || imei.length() == 0) {
                return auth;
            }
            return auth + "BEGIN:RSP\nuuid=" + imei
                    + "\nenableSync=1\ntoken=" + store.commits + "\nEND:RSP\n";
        }
        if (action == 11) {
            JSONArray contacts = new JSONArray();
            for (Card card : store.cards.values()) {
                contacts.put(new JSONObject().put("id", card.sid).put("vcard", vCard(card)));
            }
            return auth + "BEGIN:JSON\n" + new JSONObject().put("result", 1)
                    .put("contacts", contacts) + "\nEND:JSON";
        }
        if (action == 14) {
            JSONArray ids = new JSONArray(section(body, "JSON").trim());
            int success = 0;
            for (int i = 0; i < ids.length(); i++) {
                Card card = store.cards.remove(ids.getLong(i));
                if (card != null) {
                    success++;
                    if (card.rawId != 0) {
                        store.removed.put(card.sid, card.rawId);
                    }
                }
            }
            return auth + "BEGIN:JSON\n" + new JSONObject().put("result", 1)
                    .put("successCount", success).put("failcount", ids.length() - success)
                    + "\nEND:JSON";
        }
        List<String[]> map = new ArrayList<String[]>();
        String mapText = section(body, "MAP");
        for (String line : (mapText == null ? "" : mapText).split("\n")) {
            if (line.split(":").length == 3) {
                map.add(line.split(":"));
            }
        }
        if (action == 20) {
            for (String[] item : map) {
                Card card = store.cards.get(Long.parseLong(item[2]));
                if (item[0].equals("ADD") && card != null) {
                    card.rawId = Long.parseLong(item[1]);
                } else if (item[0].equals("DEL")) {
                    store.removed.remove(Long.parseLong(item[2]));
                }
            }
            return auth;
        }
        List<Card> sent = new ArrayList<Card>();
        Matcher m = VCARD.matcher(body.substring(body.indexOf("END:AUTH\n")));
        while (m.find()) {
            Card card = new Card();
            for (String line : m.group().split("\n")) {
                if (line.startsWith("X-RAWID:")) {
                    card.rawId = Long.parseLong(line.substring(8));
                }
            }
            card.body = m.group().replaceAll("(?m)^X-(RAWID|SID):.*\n", "");
            sent.add(card);
        }
        return commit(store, action, sent, map);
    }

    /**
     * Applies a commit to the store. Local counts are the orders sent to the phone, server counts
     * the changes made here.
     */
    private static String commit(Store store, int action, List<Card> sent, List<String[]> map) {
        int[] counts = new int[6];
        StringBuilder add = new StringBuilder();
        StringBuilder rep = new StringBuilder();
        StringBuilder del = new StringBuilder();
        StringBuilder states = new StringBuilder();
        Set<Card> kept = new HashSet<Card>();
        if (action == 3) {
            Map<Long, Card> byRawId = new HashMap<Long, Card>();
            for (Card card : sent) {
                byRawId.put(card.rawId, card);
            }
            for (String[] item : map) {
                long rawId = Long.parseLong(item[1]);
                long sid = Long.parseLong(item[2]);
                Card card = store.cards.get(sid);
                if (card == null) {
                    card = linked(store, rawId, null, kept);
                }
                store.removed.remove(sid);
                if (item[0].equals("DEL")) {
                    if (card != null) {
                        store.cards.remove(card.sid);
                    }
                    states.append("ServerDEL:").append(rawId).append(':').append(sid).append('\n');
                    counts[5]++;
                    continue;
                }
                Card from = byRawId.get(rawId);
                if (card == null && item[0].equals("ADD")) {
                    card = linked(store, 0, from.body, kept);
                }
                if (card == null) {
                    card = add(store, from);
                } else {
                    card.body = from.body;
                    card.rawId = rawId;
                }
                boolean added = item[0].equals("ADD");
                states.append(added ? "SeverADD:" : "SeverREP:").append(rawId).append(':')
                        .append(card.sid).append('\n');
                counts[added ? 3 : 4]++;
            }
            for (Card card : store.cards.values()) {
                if (card.rawId == 0) {
                    add.append(vCard(card));
                    counts[0]++;
                }
            }
            for (Map.Entry<Long, Long> entry : store.removed.entrySet()) {
                del.append("DEL:").append(entry.getValue()).append(':').append(entry.getKey())
                        .append('\n');
                counts[2]++;
            }
        } else {
            // Linked cards first (not for a merge), then equal ones.
            Map<Card, Card> matched = new HashMap<Card, Card>();
            for (int pass = action == 2 ? 1 : 0; pass < 2; pass++) {
                for (Card from : sent) {
                    Card card = matched.containsKey(from) ? null
                            : linked(store, pass == 0 ? from.rawId : -1,
                                    pass == 0 ? null : from.body, kept);
                    if (card != null) {
                        matched.put(from, card);
                        kept.add(card);
                    }
                }
            }
            for (Card from : sent) {
                Card card = matched.get(from);
                if (card != null) {
                    card.rawId = from.rawId;
                    if (!card.body.equals(from.body)) {
                        if (action == 4) {
                            card.body = from.body;
                            counts[4]++;
                        } else {
                            rep.append(vCard(card));
                            counts[1]++;
                        }
                    }
                } else if (action == 5) {
                    del.append("DEL:").append(from.rawId).append(":0\n");
                    counts[2]++;
                } else {
                    kept.add(add(store, from));
                    counts[3]++;
                }
            }
            for (Iterator<Card> it = store.cards.values().iterator(); it.hasNext();) {
                Card card = it.next();
                if (kept.contains(card)) {
                    continue;
                }
                if (action == 4) {
                    it.remove();
                    counts[5]++;
                } else {
                    card.rawId = 0;
                    add.append(vCard(card));
                    counts[0]++;
                }
            }
            store.removed.clear();
        }
        store.commits++;
        return "BEGIN:RESULT\nresult:1\nadd:" + counts[0] + "\nreplace:" + counts[1] + "\ndelete:"
                + counts[2] + "\nserverAddIds:" + counts[3] + "\nserverUpdateIds:" + counts[4]
                + "\nserverDeleteIds:" + counts[5] + "\ntoken=" + store.commits
                + "\nEND:RESULT\nBEGIN:ADD\n" + add + "END:ADD\nBEGIN:REP\n" + rep
                + "END:REP\nBEGIN:DEL\n" + del + "END:DEL\nBEGIN:STATE\n" + states
                + "END:STATE\n";
    }

    /**
     * The first stored card, outside those excluded, linked to the phone's id (rawId != 0) or,
     * when body is given, with that vCard and linked to rawId (-1: to any).
     */
    private static Card linked(Store store, long rawId, String body, Set<Card> excluded) {
        for (Card card : store.cards.values()) {
            if (excluded.contains(card)) {
                continue;
            }
            if (body == null ? rawId != 0 && card.rawId == rawId
                    : card.body.equals(body) && (rawId == -1 || card.rawId == rawId)) {
                return card;
            }
        }
        return null;
    }

    private static Card add(Store store, Card from) {
        Card card = new Card();
        card.sid = ++lastId;
        card.rawId = from.rawId;
        card.body = from.body;
        store.cards.put(card.sid, card);
        return card;
    }

    private static String vCard(Card card) {
        return "BEGIN:VCARD\nX-RAWID:" + card.rawId + "\nX-SID:" + card.sid + "\n"
                + card.body.substring("BEGIN:VCARD\n".length());
    }

    private static Store store(String account) {
        Store store = stores.get(account);
        if (store == null) {
            store = new Store();
            stores.put(account, store);
        }
        return store;
    }

    private static String section(String text, String name) {
        Matcher m = Pattern.compile("(?s)BEGIN:" + name + "\n(.*?)END:" + name + "\n?")
                .matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
