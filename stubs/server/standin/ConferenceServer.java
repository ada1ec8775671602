/*
 * Stand-in for the conference server (see README): the SOAP web service the app calls for its
 * logins, conferences and live conference control, on its web-service and provisioning paths.
 * A plain stand-in for a server that places phone calls: it keeps accounts (the data file
 * stubs/server/conference_accounts.txt plus what tests add), user and per-conference sessions,
 * conferences with their members, and computes every reply from the request and that state.
 * No call is placed: an invited phone answers, unless a test has set another result for it.
 * Requests are routed on the local name of the Body's first element; namespaces and SOAPAction
 * are not looked at, and replies are written unqualified.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ConferenceServer implements HttpHandler {

    /** The host and port the app's SOAP URLs name; StandInServer routes it here. */
    public static final String HOST = "203.0.113.10:8666";

    private static final String ACCOUNTS_FILE = "stubs/server/conference_accounts.txt";

    private static ConferenceServer instance;

    /** A person asked to a conference, as the request named them. */
    public static final class Attendee {
        public final String name;
        public final String role;
        public final String phone;

        Attendee(String name, String role, String phone) {
            this.name = name;
            this.role = role;
            this.phone = phone;
        }
    }

    /** A phone the server has called: state 0 in conference, 3 left, 4 unreachable, 6 no answer. */
    public static final class Member {
        public final String phone;
        public String name;
        public String callID;
        public int state;
        public boolean isMute;
        public boolean canListen;

        Member(String phone) {
            this.phone = phone;
        }
    }

    /** A conference and its live state. Tests read it; the server changes it. */
    public static final class Conference {
        public final String id;
        public final String owner;
        public String chairPassword;
        public String generalPassword;
        public String subject;
        public long startTime;
        public long length;
        public int size;
        public boolean autoInvite = true;
        /** Schedule, Created (running) or Destroyed. */
        public String state = "Schedule";
        public long factEndTime;
        public final List<Attendee> attendees = new ArrayList<Attendee>();
        /** By phone number, in the order they were called. */
        public final Map<String, Member> members = new LinkedHashMap<String, Member>();

        Conference(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }

        Member memberByCall(String callID) {
            for (Member member : members.values()) {
                if (callID != null && callID.equals(member.callID)) {
                    return member;
                }
            }
            return null;
        }
    }

    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> userIDs = new HashMap<String, String>();
    private final Map<String, String> userSessions = new HashMap<String, String>();
    private final Map<String, String> conferenceSessions = new HashMap<String, String>();
    private final Map<String, Conference> conferences = new LinkedHashMap<String, Conference>();
    private final Map<String, Integer> callResults = new HashMap<String, Integer>();
    private final Random random = new Random();
    private final Map<String, String> sentPasswords = new HashMap<String, String>();
    private int lastConferenceId = 710000;
    private int lastCallId = 0;

    public static synchronized ConferenceServer getInstance() throws IOException {
        if (instance == null) {
            instance = new ConferenceServer();
        }
        return instance;
    }

    /** Loads the accounts file: a phone number and a password a line; '#' starts a comment. */
    private ConferenceServer() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(ACCOUNTS_FILE)), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 2 && !fields[0].startsWith("#")) {
                    addAccount(fields[0], fields[1]);
                }
            }
        } finally {
            reader.close();
        }
    }

    // ---- for tests: what a user, an operator or the passing of time would do ----

    public synchronized void addAccount(String name, String password) {
        if (!userIDs.containsKey(name)) {
            userIDs.put(name, String.valueOf(10001 + userIDs.size()));
        }
        passwords.put(name, password);
    }

    public synchronized Conference conference(String id) {
        return conferences.get(id);
    }

    /** Starts a scheduled conference now, as its start time would: Schedule becomes Created. */
    public synchronized void startConference(String id) {
        start(conferences.get(id));
    }

    /** Drops every per-conference session, as a server restart does. */
    public synchronized void expireConferenceSessions() {
        conferenceSessions.clear();
    }

    /** What a call to this phone gives from now on: 200 answered, 480 unreachable, 408 no answer. */
    public synchronized void setCallResult(String phone, int code) {
        callResults.put(phone, code);
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(StandInServer.body(exchange)))
                    .getDocumentElement();
        } catch (Exception e) {
            StandInServer.reply(exchange, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            return;
        }
        Element call = children(child(envelope, "Body"), null).get(0);
        String action = call.getLocalName();
        Reply reply = new Reply();
        synchronized (this) {
            startDueConferences();
            dispatch(action, call, reply);
        }
        String ns = envelope.getNamespaceURI();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope xmlns:e=\"" + ns
                + "\"><e:Body><" + action + "Response>" + reply.xml + "</" + action
                + "Response></e:Body></e:Envelope>";
        StandInServer.reply(exchange, 200, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
    }

    private void dispatch(String action, Element call, Reply reply) {
        if ("Login".equals(action)) {
            login(call, reply);
        } else if ("FindUserPasswordV2".equals(action)) {
            findUserPassword(text(call, "account"), reply);
        } else if ("ModifyPasswordRequest".equals(action)) {
            modifyPassword(call, reply);
        } else if ("CreateScheduleConference".equals(action)) {
            createConference(call, reply);
        } else if ("ModifyScheduleConference".equals(action)) {
            modifyConference(call, reply);
        } else if ("RemoveScheduleConference".equals(action)) {
            Conference conference = ownConference(call, reply, child(call, "conferenceKey"));
            if (conference != null) {
                conferences.remove(conference.id);
                reply.code(200);
            }
        } else if ("ListConference".equals(action)) {
            listConferences(call, reply);
        } else if ("DisplayConference".equals(action)) {
            displayConference(call, reply);
        } else if ("RemoveConference".equals(action)) {
            Conference conference = runningConference(call, reply, keyId(call));
            if (conference != null) {
                end(conference);
                reply.code(200);
            }
        } else if ("InviteSubscriber".equals(action)) {
            Element subscriber = child(call, "subscriber");
            Conference conference = runningConference(call, reply, keyId(subscriber));
            if (conference != null) {
                String phone = text(subscriber, "subscriberID");
                String name = text(subscriber, "subscribeName");
                reply.code(call(conference, phone));
                if (name != null) {
                    conference.members.get(phone).name = name;
                }
            }
        } else if ("InviteAllSubscriber".equals(action)) {
            List<Element> subscribers = children(call, "Subscribers");
            Conference conference = runningConference(call, reply, keyId(subscribers.get(0)));
            if (conference != null) {
                for (Element subscriber : subscribers) {
                    call(conference, text(subscriber, "subscriberID"));
                }
                reply.code(200);
            }
        } else if ("SetListenState".equals(action) || "SetSilence".equals(action)
                || "RemoveSubscriber".equals(action)) {
            Conference conference = runningConference(call, reply, keyId(call));
            Member member = conference == null ? null : conference.memberByCall(text(call, "callID"));
            if (member != null) {
                boolean operation = "true".equals(text(call, "operation"));
                if ("SetListenState".equals(action)) {
                    member.canListen = operation;
                } else if ("SetSilence".equals(action)) {
                    member.isMute = operation;
                } else {
                    member.state = 3;
                    member.callID = null;
                }
                reply.code(200);
            } else if (conference != null) {
                reply.code(404);
            }
        } else if ("SetBoardroomSilenceState".equals(action)) {
            Conference conference = runningConference(call, reply, text(call, "ConferenceID"));
            if (conference != null) {
                for (Member member : conference.members.values()) {
                    member.isMute = "true".equals(text(call, "operation"));
                }
                reply.code(200);
            }
        } else {
            reply.code(404);
        }
    }

    // ---- accounts and sessions ----

    /** The temporary password the last FindUserPasswordV2 texted to the account, or null. */
    public synchronized String sentPassword(String account) {
        return sentPasswords.get(account);
    }

    /** A temporary password replaces the account's password and is texted to its phone. */
    private void findUserPassword(String account, Reply reply) {
        if (!passwords.containsKey(account)) {
            reply.code(404);
            return;
        }
        String temporary = String.valueOf(100000 + random.nextInt(900000));
        passwords.put(account, temporary);
        sentPasswords.put(account, temporary);
        reply.code(200);
    }

    /** A user login, or with type ConferenceID a chair's login to one conference. */
    private void login(Element call, Reply reply) {
        Element account = child(call, "account");
        String name = text(account, "name");
        String password = text(account, "password");
        String type = text(account, "type");
        String session = Long.toHexString(random.nextLong());
        String userID;
        if ("ConferenceID".equals(type)) {
            Conference conference = conferences.get(name);
            if (conference == null || "Destroyed".equals(conference.state)
                    || !conference.chairPassword.equals(password)) {
                reply.code(401);
                return;
            }
            conferenceSessions.put(session, name);
            userID = userIDs.get(conference.owner);
        } else {
            if (password == null || !password.equals(passwords.get(name))) {
                reply.code(401);
                return;
            }
            userSessions.put(session, name);
            userID = userIDs.get(name);
        }
        reply.code(200).open("profile").open("account").leaf("name", name)
                .leaf("password", password).leaf("type", type).close("account")
                .leaf("session", session).leaf("userID", userID).close("profile");
    }

    /** On the provisioning path: the reply is a Result with a ResultCode. */
    private void modifyPassword(Element call, Reply reply) {
        Element account = child(call, "accounts");
        String name = text(account, "name");
        String newPassword = text(call, "newPassWord");
        int code = 200;
        if (!passwords.containsKey(name) || !passwords.get(name).equals(text(account, "password"))) {
            code = 401;
        } else if (newPassword == null || newPassword.length() == 0
                || !newPassword.equals(text(call, "newPassWordAffirm"))) {
            code = 400;
        } else {
            passwords.put(name, newPassword);
        }
        reply.open("Result").leaf("ResultCode", code).close("Result");
    }

    /** The account of the request's user session; null after answering 401. */
    private String user(Element call, Reply reply) {
        String name = userSessions.get(text(call, "session"));
        if (name == null) {
            reply.code(401);
        }
        return name;
    }

    /** The user's own conference still in Schedule; null after answering 401, 404 or 403. */
    private Conference ownConference(Element call, Reply reply, Element key) {
        String owner = user(call, reply);
        if (owner == null) {
            return null;
        }
        Conference conference = conferences.get(text(key, "conferenceID"));
        if (conference == null || !conference.owner.equals(owner)) {
            reply.code(404);
            return null;
        }
        if (!"Schedule".equals(conference.state)) {
            reply.code(403);
            return null;
        }
        return conference;
    }

    /**
     * The running conference of the request's per-conference session, which must be the one the
     * request names (when it names one); null after answering 401, 403 or 404.
     */
    private Conference runningConference(Element call, Reply reply, String conferenceId) {
        String sessionConference = conferenceSessions.get(text(call, "session"));
        if (sessionConference == null) {
            reply.code(401);
            return null;
        }
        if (conferenceId != null && !conferenceId.equals(sessionConference)) {
            reply.code(403);
            return null;
        }
        Conference conference = conferences.get(sessionConference);
        if (conference == null || !"Created".equals(conference.state)) {
            reply.code(404);
            return null;
        }
        return conference;
    }

    // ---- conferences ----

    private void createConference(Element call, Reply reply) {
        String owner = user(call, reply);
        if (owner == null) {
            return;
        }
        Element info = child(call, "scheduleConferneceInfo");
        Conference conference = new Conference(String.valueOf(++lastConferenceId), owner);
        conference.chairPassword = pin();
        do {
            conference.generalPassword = pin();
        } while (conference.generalPassword.equals(conference.chairPassword));
        readSchedule(info, conference);
        conferences.put(conference.id, conference);
        // With no start time it is an immediate conference.
        if (text(info, "startTime") == null) {
            start(conference);
        } else {
            startDueConferences();
        }

        reply.code(200).open("conference");
        writeInfo(reply, conference);
        reply.close("conference");
    }

    /** Key, passwords, attendees, state, subject, start time, length and size. */
    private static void writeInfo(Reply reply, Conference conference) {
        writeKey(reply, conference);
        reply.open("passwords").leaf("autoMake", true).leaf("conferenceRole", "chair")
                .leaf("password", conference.chairPassword).close("passwords");
        reply.open("passwords").leaf("autoMake", true).leaf("conferenceRole", "general")
                .leaf("password", conference.generalPassword).close("passwords");
        for (Attendee attendee : conference.attendees) {
            reply.open("attendees").leaf("attendeeName", attendee.name)
                    .leaf("conferenceRole", attendee.role).leaf("type", "normal")
                    .open("addressEntry").leaf("address", attendee.phone).leaf("type", "phone")
                    .close("addressEntry").close("attendees");
        }
        reply.leaf("conferenceState", conference.state).leaf("subject", conference.subject)
                .leaf("startTime", conference.startTime).leaf("length", conference.length)
                .leaf("size", conference.size);
    }

    private void modifyConference(Element call, Reply reply) {
        Element info = child(call, "scheduleConferenceInfo");
        Conference conference = ownConference(call, reply, child(info, "conferenceKey"));
        if (conference != null) {
            readSchedule(info, conference);
            startDueConferences();
            reply.code(200);
        }
    }

    /** Start time, length, size, subject and attendees (with their phone address). */
    private static void readSchedule(Element info, Conference conference) {
        String startTime = text(info, "startTime");
        conference.startTime = startTime == null ? System.currentTimeMillis() : Long.parseLong(startTime);
        conference.length = Long.parseLong(text(info, "length"));
        conference.size = Integer.parseInt(text(info, "size"));
        conference.subject = text(info, "subject");
        conference.autoInvite = !"false".equals(text(info, "isAutoInvite"));
        conference.attendees.clear();
        for (Element attendee : children(info, "attendees")) {
            String phone = null;
            for (Element entry : children(attendee, "addressEntry")) {
                if ("phone".equals(text(entry, "type"))) {
                    phone = text(entry, "address");
                }
            }
            conference.attendees.add(new Attendee(text(attendee, "attendeeName"),
                    text(attendee, "conferenceRole"), phone));
        }
    }

    /** Scheduled conferences whose start time has come begin, as on the real server. */
    private void startDueConferences() {
        long now = System.currentTimeMillis();
        for (Conference conference : conferences.values()) {
            if ("Schedule".equals(conference.state) && conference.startTime <= now) {
                start(conference);
            }
        }
    }

    /** The conference begins: it is Created from now on and, if asked to, calls its attendees. */
    private void start(Conference conference) {
        conference.state = "Created";
        conference.startTime = Math.min(conference.startTime, System.currentTimeMillis());
        if (conference.autoInvite) {
            for (Attendee attendee : conference.attendees) {
                if (attendee.phone != null) {
                    call(conference, attendee.phone);
                }
            }
        }
    }

    private static void end(Conference conference) {
        conference.state = "Destroyed";
        conference.factEndTime = System.currentTimeMillis();
        for (Member member : conference.members.values()) {
            member.state = 3;
            member.callID = null;
        }
    }

    /** Calls the phone into the conference and gives the call's result code. */
    private int call(Conference conference, String phone) {
        Integer result = callResults.get(phone);
        int code = result == null ? 200 : result;
        Member member = conference.members.get(phone);
        if (member == null) {
            member = new Member(phone);
            conference.members.put(phone, member);
        }
        for (Attendee attendee : conference.attendees) {
            if (phone.equals(attendee.phone)) {
                member.name = attendee.name;
            }
        }
        member.callID = code == 200 ? String.valueOf(++lastCallId) : null;
        member.state = code == 200 ? 0 : code == 480 ? 4 : 6;
        return code;
    }

    private void displayConference(Element call, Reply reply) {
        String sessionConference = conferenceSessions.get(text(call, "session"));
        Conference conference = conferences.get(sessionConference);
        if (conference == null) {
            reply.code(401);
            return;
        }
        if (!sessionConference.equals(keyId(call))) {
            reply.code(403);
            return;
        }
        // The whole conference as created, since the control screen goes on with this copy.
        reply.code(200).open("conferenceInfo");
        writeInfo(reply, conference);
        for (Member member : conference.members.values()) {
            reply.open("subscribers").leaf("subscriberID", member.phone)
                    .leaf("subscribeName", member.name).leaf("callID", member.callID)
                    .leaf("state", member.state).leaf("isMute", member.isMute)
                    .leaf("canListen", member.canListen).close("subscribers");
        }
        reply.close("conferenceInfo");
    }

    /**
     * The user's conferences (and, when asked, those they are an attendee of) that meet every
     * condition of the filter, sorted and cut to the page size, as rows of key/value entries.
     */
    private void listConferences(Element call, Reply reply) {
        String user = user(call, reply);
        if (user == null) {
            return;
        }
        boolean invited = "true".equals(text(call, "isIncludeInvitedConference"));
        Element filter = child(call, "conferenceFilter");
        List<Conference> rows = new ArrayList<Conference>();
        for (Conference conference : conferences.values()) {
            boolean mine = conference.owner.equals(user);
            for (Attendee attendee : conference.attendees) {
                mine |= invited && user.equals(attendee.phone);
            }
            if (mine && meets(conference, filter)) {
                rows.add(conference);
            }
        }
        final String sortField = text(filter, "sortField");
        if (sortField != null) {
            Collections.sort(rows, new Comparator<Conference>() {
                @Override
                public int compare(Conference a, Conference b) {
                    return compareValues(field(a, sortField), field(b, sortField));
                }
            });
            if ("false".equals(text(filter, "isAscend"))) {
                Collections.reverse(rows);
            }
        }
        String pageSize = text(filter, "pageSize");
        if (pageSize != null && rows.size() > Integer.parseInt(pageSize)) {
            rows = rows.subList(0, Integer.parseInt(pageSize));
        }

        List<String> fields = new ArrayList<String>();
        for (Element resultField : children(filter, "resultFields")) {
            fields.add(resultField.getTextContent());
        }
        if (fields.isEmpty()) {
            Collections.addAll(fields, "conferenceId", "subject", "startTime", "length", "size",
                    "conferenceState", "factEndTime");
        }
        reply.code(200).open("page");
        for (Conference conference : rows) {
            reply.open("data");
            for (String name : fields) {
                Object value = field(conference, name);
                if (value != null) {
                    reply.open("entry").leaf("key", name).leaf("value", value).close("entry");
                }
            }
            reply.close("data");
        }
        reply.close("page");
    }

    /** A condition holds when one of its keys matches; every condition must hold. */
    private static boolean meets(Conference conference, Element filter) {
        for (Element condition : children(filter, "conditions")) {
            String value = text(condition, "value");
            String matching = text(condition, "matching");
            boolean holds = false;
            for (Element key : children(condition, "key")) {
                Object field = field(conference, key.getTextContent());
                if (field == null || value == null) {
                    continue;
                }
                int order = compareValues(field, value);
                holds |= "equal".equals(matching) && order == 0
                        || "unequal".equals(matching) && order != 0
                        || "more".equals(matching) && order > 0
                        || "less".equals(matching) && order < 0
                        || "like".equals(matching)
                                && field.toString().contains(value.replace("%", ""));
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    /** Numbers compare as numbers, anything else as text; a missing value sorts first. */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return Long.valueOf(a.toString()).compareTo(Long.valueOf(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    /** A conference field as ListConference names it; null when it has no value. */
    private static Object field(Conference conference, String name) {
        if ("conferenceId".equals(name)) {
            return conference.id;
        } else if ("subject".equals(name)) {
            return conference.subject;
        } else if ("startTime".equals(name)) {
            return conference.startTime;
        } else if ("length".equals(name)) {
            return conference.length;
        } else if ("size".equals(name)) {
            return conference.size;
        } else if ("conferenceState".equals(name)) {
            return conference.state;
        } else if ("factEndTime".equals(name)) {
            return conference.factEndTime == 0 ? null : conference.factEndTime;
        }
        return null;
    }

    private static void writeKey(Reply reply, Conference conference) {
        reply.open("conferenceKey").leaf("conferenceID", conference.id)
                .leaf("subConferenceID", 0).close("conferenceKey");
    }

    private String pin() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    // ---- reading the request ----

    /** The conference ID of the conferenceKey child, or null when there is none. */
    private static String keyId(Element parent) {
        Element key = child(parent, "conferenceKey");
        return key == null ? null : text(key, "conferenceID");
    }

    private static Element child(Element parent, String localName) {
        List<Element> found = children(parent, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The child elements with this local name (any name for null), in order. */
    private static List<Element> children(Element parent, String localName) {
        List<Element> found = new ArrayList<Element>();
        if (parent == null) {
            return found;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && (localName == null || localName.equals(node.getLocalName()))) {
                found.add((Element) node);
            }
        }
        return found;
    }

    /** The text of the first child element with this local name, or null when there is none. */
    private static String text(Element parent, String localName) {
        Element element = child(parent, localName);
        return element == null ? null : element.getTextContent();
    }

    /** The children of the reply's Body element, written unqualified; null leaves are left out. */
    private static final class Reply {
        final StringBuilder xml = new StringBuilder();

        Reply code(int code) {
            return leaf("code", code).leaf("description", code == 200 ? "OK" : "error " + code);
        }

        Reply open(String name) {
            xml.append('<').append(name).append('>');
            return this;
        }

        Reply close(String name) {
            xml.append("</").append(name).append('>');
            return this;
        }

        Reply leaf(String name, Object value) {
            if (value != null) {
                open(name);
                xml.append(value.toString().replace("&", "&amp;").replace("<", "&lt;")
                        .replace(">", "&gt;"));
                close(name);
            }
            return this;
        }
    }
}
