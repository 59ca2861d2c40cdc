/*
 * Stand-in forum server; it is not the real forum service. It answers the app's configuration GET
 * and its XML-RPC calls from seeded in-memory state, listening on 127.0.0.1 only. The tests start
 * it in-process; the README explains how to start it by hand (argument: port, default 8765).
 */
package forumstub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

/**
 * Serves the forum over HTTP: a GET of /forum returns the configuration XML, and a POST there goes
 * through answerRpc, which copies any Basic credentials into the request config and runs the
 * XML-RPC stream server, whose handler mapping sends every method name to call. Each call holds
 * the users lock for the whole dispatch, so the cached pool's threads never change shared state at
 * the same time. Replies are maps with a result flag, text is sent as UTF-8 bytes, and lists are
 * cut to an inclusive start-to-end page.
 */
public final class ForumServer {
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private static final String NO_USER = "User not found.";
    private static final Set<String> MEMBERS_ONLY = Set.of("get_subscribed_topic", "get_subscribed_forum",
            "get_unread_topic", "subscribe_topic", "unsubscribe_topic", "get_conversations", "new_topic",
            "new_conversation");

    /** Whether guests may search; also sent as guest_search in the configuration document. */
    public volatile boolean guestSearch = true;

    private final long now = System.currentTimeMillis();
    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final XmlRpcStreamServer xmlRpc = new XmlRpcStreamServer() {};
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Forum> forums = new LinkedHashMap<>(); // in tree order
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final List<Conv> convs = new ArrayList<>();
    private int nextTopic = 1, nextConv = 1;

    private final class User {
        final String id, name, password, avatar;
        final Set<String> read = new HashSet<>(), subTopics = new HashSet<>(), subForums = new HashSet<>();

        User(String id, String name, String password, String avatar) {
            this.id = id; this.name = name; this.password = password; this.avatar = avatar;
            users.put(id, this);
        }
    }

    private final class Forum {
        final String id, parent, name, description;
        String url = ""; // set for a link forum
        boolean subOnly, isPrivate;

        Forum(String id, String parent, String name, String description) {
            this.id = id; this.parent = parent; this.name = name; this.description = description;
            forums.put(id, this);
        }

        boolean takesTopics() {
            return !subOnly && url.isEmpty();
        }
    }

    /** A topic; its author and repliers have read it. Seeded replies fall between the post and now. */
    private final class Topic {
        final int seq = nextTopic++;
        final String id = String.valueOf(seq), kind, title, content; // kind: "" regular, "TOP" sticky, "ANN"
        final Forum forum;
        final User author, lastReplier;
        final List<User> repliers;
        final long posted, lastReply;
        final int replies, views, likes;
        boolean closed, deleted;

        Topic(Forum forum, String kind, String title, User author, String content, long posted, int replies,
                int views, int likes, User... repliers) {
            this.forum = forum; this.kind = kind; this.title = title; this.author = author; this.content = content;
            this.posted = posted; this.views = views; this.likes = likes;
            this.replies = Math.max(replies, repliers.length);
            this.repliers = Arrays.asList(repliers);
            lastReply = this.replies == 0 ? posted : Math.min(posted + 2 * HOUR, posted + (now - posted) / 2);
            lastReplier = repliers.length == 0 ? author : repliers[repliers.length - 1];
            topics.put(id, this);
            author.read.add(id);
            for (User u : repliers) u.read.add(id);
        }
    }

    private final class Conv {
        final String id = String.valueOf(nextConv++), title;
        final long time;
        final User author;
        final Set<User> members = new LinkedHashSet<>(); // author first

        Conv(String title, long time, User author, Collection<User> to) {
            this.title = title; this.time = time; this.author = author;
            members.add(author);
            members.addAll(to);
            convs.add(this);
        }
    }

    /** Binds 127.0.0.1:port (0 picks a free port), seeds the state and starts serving. */
    public ForumServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        seed();
        XmlRpcServerConfigImpl config = new XmlRpcServerConfigImpl();
        config.setEnabledForExtensions(false);
        config.setEncoding("UTF-8");
        xmlRpc.setConfig(config);
        xmlRpc.setHandlerMapping(name -> request -> call(name, request));
        http.setExecutor(pool = Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return base + "/forum";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new ForumServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765).url());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            boolean forum = "/forum".equals(ex.getRequestURI().getPath());
            String method = ex.getRequestMethod();
            if (forum && method.equals("GET")) {
                send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<forum>"
                        + "<name>Daily Devotional Forum</name>"
                        + "<guest_search>" + (guestSearch ? 1 : 0) + "</guest_search>"
                        + "<new_post_tracking>1</new_post_tracking><web_url>" + base + "/web</web_url></forum>\n");
            } else if (forum && method.equals("POST")) {
                send(ex, 200, "text/xml", answerRpc(ex));
            } else {
                send(ex, forum ? 405 : 404, "text/plain", forum ? "Method not allowed\n" : "Not found\n");
            }
        } catch (XmlRpcException | RuntimeException e) {
            send(ex, 500, "text/plain", e + "\n");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : bytes((String) body);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private byte[] answerRpc(HttpExchange ex) throws XmlRpcException {
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        config.setEncoding("UTF-8");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8);
                int colon = pair.indexOf(':');
                if (colon >= 0) {
                    config.setBasicUserName(pair.substring(0, colon));
                    config.setBasicPassword(pair.substring(colon + 1));
                }
            } catch (IllegalArgumentException notBase64) {
                // the caller stays a guest
            }
        }
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xmlRpc.execute(config, new ServerStreamConnection() {
            @Override public InputStream newInputStream() { return in; }
            @Override public OutputStream newOutputStream() { return out; }
            @Override public void close() { }
        });
        return out.toByteArray();
    }

    // ---- XML-RPC methods ----

    private Object call(String method, XmlRpcRequest req) throws XmlRpcException {
        synchronized (users) {
            User me = identify(req);
            if (me == null && MEMBERS_ONLY.contains(method)) {
                return fail(method.equals("get_conversations") ? "Please sign in to read your conversations."
                        : "You must be signed in.");
            }
            switch (method) {
                case "login":
                    return login(arg(req, 0).trim(), arg(req, 1));
                case "get_forum":
                    return ok("forums", forumStructs(f -> true, me));
                case "get_topic":
                    return getTopic(me, arg(req, 0), arg(req, 3), req);
                case "get_subscribed_topic":
                    return page(live(t -> me.subTopics.contains(t.id)), req, 0, me);
                case "get_subscribed_forum":
                    return ok("forums", forumStructs(f -> me.subForums.contains(f.id), me));
                case "get_participated_topic": {
                    User u = find(arg(req, 3), arg(req, 0));
                    return u == null ? fail(NO_USER)
                            : page(live(t -> t.author == u || t.repliers.contains(u)), req, 1, me);
                }
                case "get_unread_topic":
                    return page(live(t -> !me.read.contains(t.id)), req, 0, me);
                case "get_latest_topic":
                    return page(live(t -> true), req, 0, me);
                case "search_topic":
                    return search(me, arg(req, 0), req);
                case "get_user_topic": {
                    User u = find(arg(req, 1), arg(req, 0));
                    return u == null ? fail(NO_USER) : ok("topics", topicStructs(live(t -> t.author == u), me));
                }
                case "get_user_reply_post": {
                    User u = find(arg(req, 1), arg(req, 0));
                    return u == null ? fail(NO_USER)
                            : ok("topics", topicStructs(live(t -> t.author != u && t.repliers.contains(u)), me));
                }
                case "subscribe_topic":
                case "unsubscribe_topic": {
                    String id = arg(req, 0);
                    if (!topics.containsKey(id)) return fail("Topic not found.");
                    if (method.equals("subscribe_topic")) me.subTopics.add(id); else me.subTopics.remove(id);
                    return ok();
                }
                case "get_conversations":
                    return conversations(me, num(req, 0), num(req, 1));
                case "new_topic":
                    return newTopic(me, arg(req, 0), arg(req, 1).trim(), arg(req, 2).trim());
                case "new_conversation":
                    return newConversation(me, req.getParameterCount() > 0 ? req.getParameter(0) : null,
                            arg(req, 1).trim());
                default:
                    throw new XmlRpcException("Unknown method " + method);
            }
        }
    }

    /** The user whose basic credentials (set by answerRpc) came with the request, or null for a guest. */
    private User identify(XmlRpcRequest req) {
        XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) req.getConfig();
        return check(config.getBasicUserName(), config.getBasicPassword());
    }

    private User check(String name, String password) {
        User u = byName(name);
        return u != null && u.password.equals(password) ? u : null;
    }

    private Map<String, Object> login(String name, String password) {
        if (name.isEmpty() || password.isEmpty()) return fail("User name and password are required.");
        User u = check(name, password);
        return u == null ? fail("Invalid user name or password.") : ok("user_id", u.id, "username", bytes(u.name));
    }

    private Map<String, Object> getTopic(User me, String forumId, String mode, XmlRpcRequest req) {
        Forum f = forums.get(forumId);
        if (f == null) return fail("Forum not found.");
        String kind = mode.equalsIgnoreCase("TOP") ? "TOP" : mode.equalsIgnoreCase("ANN") ? "ANN" : "";
        List<Topic> list = f.takesTopics() ? sorted(t -> t.forum == f && t.kind.equals(kind)) : List.of();
        return page(list, req, 1, me);
    }

    private Map<String, Object> search(User me, String query, XmlRpcRequest req) {
        if (query.trim().isEmpty()) return fail("Enter words to search for.");
        if (me == null && !guestSearch) return fail("Search is for members only.");
        List<String> words = Arrays.asList(query.trim().toLowerCase(Locale.ROOT).split("\\s+"));
        return page(live(t -> words.stream().allMatch(t.title.toLowerCase(Locale.ROOT)::contains)), req, 1, me);
    }

    private Map<String, Object> conversations(User me, int start, int end) {
        List<Conv> mine = new ArrayList<>();
        for (Conv c : convs) if (c.members.contains(me)) mine.add(0, c); // later ones first on equal times
        mine.sort((a, b) -> Long.compare(b.time, a.time));
        List<Object> list = new ArrayList<>();
        for (Conv c : slice(mine, start, end)) {
            Map<String, Object> people = new HashMap<>();
            for (User u : c.members) people.put(u.id, map("username", bytes(u.name), "icon_url", u.avatar));
            list.add(map("conv_id", c.id, "conv_title", bytes(c.title), "last_user_id", c.author.id,
                    "last_conv_time", new Date(c.time), "participants", people));
        }
        return ok("total_conversation_num", mine.size(), "list", list.toArray());
    }

    private Map<String, Object> newTopic(User me, String forumId, String subject, String body) {
        if (subject.isEmpty()) return fail("The subject is empty.");
        Forum f = forums.get(forumId);
        if (f == null) return fail("Forum not found.");
        if (!f.takesTopics()) return fail("Topics cannot be posted here.");
        String snippet = body.length() > 200 ? body.substring(0, 200) : body;
        return ok("topic_id", new Topic(f, "", subject, me, snippet, System.currentTimeMillis(), 0, 0, 0).id);
    }

    private Map<String, Object> newConversation(User me, Object names, String subject) {
        if (subject.isEmpty()) return fail("The subject is empty.");
        List<User> to = new ArrayList<>();
        for (Object o : names instanceof Object[] ? (Object[]) names : new Object[] {names}) {
            String name = text(o).trim();
            User u = byName(name);
            if (u == null && !name.isEmpty()) return fail("User not found: " + name);
            if (u != null) to.add(u);
        }
        if (to.isEmpty()) return fail("Choose a recipient.");
        return ok("conv_id", new Conv(subject, System.currentTimeMillis(), me, to).id);
    }

    // ---- queries and encoding ----

    /** Topics passing the filter, deleted ones included, latest reply first. */
    private List<Topic> sorted(Predicate<Topic> filter) {
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics.values()) if (filter.test(t)) list.add(t);
        list.sort((a, b) -> a.lastReply != b.lastReply ? Long.compare(b.lastReply, a.lastReply) : b.seq - a.seq);
        return list;
    }

    private List<Topic> live(Predicate<Topic> filter) {
        return sorted(t -> !t.deleted && filter.test(t));
    }

    /** The items from start to end, both inclusive. */
    private static <T> List<T> slice(List<T> list, int start, int end) {
        int from = Math.min(Math.max(start, 0), list.size());
        int to = (int) Math.min(end + 1L, list.size());
        return to > from ? list.subList(from, to) : List.of();
    }

    /** One page of topics; start and end are the request's parameters at index i and i + 1. */
    private Map<String, Object> page(List<Topic> list, XmlRpcRequest req, int i, User me) {
        List<Topic> slice = slice(list, num(req, i), num(req, i + 1));
        return ok("total_topic_num", list.size(), "topics", topicStructs(slice, me));
    }

    private Object[] topicStructs(List<Topic> list, User me) {
        return list.stream().map(t -> map("forum_id", t.forum.id, "forum_name", bytes(t.forum.name),
                "topic_id", t.id, "topic_title", bytes(t.title), "topic_author_id", t.author.id,
                "topic_author_name", bytes(t.author.name), "icon_url", t.author.avatar,
                "short_content", bytes(t.content), "reply_number", t.replies, "view_number", t.views,
                "like_count", t.likes, "post_time", new Date(t.posted), "last_reply_time", new Date(t.lastReply),
                "last_reply_author_name", bytes(t.lastReplier.name), "new_post", me != null && !me.read.contains(t.id),
                "is_subscribed", me != null && me.subTopics.contains(t.id), "is_closed", t.closed,
                "is_deleted", t.deleted)).toArray();
    }

    private Object[] forumStructs(Predicate<Forum> filter, User me) {
        return forums.values().stream().filter(filter).map(f -> map("forum_id", f.id, "parent_id", f.parent,
                "forum_name", bytes(f.name), "description", bytes(f.description), "sub_only", f.subOnly,
                "url", f.url, "new_post", hasNew(f, me), "is_private", f.isPrivate)).toArray();
    }

    /** Whether the forum, or one below it, holds a non-deleted topic the user has not read. */
    private boolean hasNew(Forum f, User me) {
        if (me == null) return false;
        for (Topic t : topics.values()) {
            if (t.deleted || me.read.contains(t.id)) continue;
            for (Forum p = t.forum; p != null; p = forums.get(p.parent)) if (p == f) return true;
        }
        return false;
    }

    private User byName(String name) {
        for (User u : users.values()) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    private User find(String id, String name) {
        return users.containsKey(id) ? users.get(id) : byName(name.trim());
    }

    private static String arg(XmlRpcRequest req, int i) {
        return i < req.getParameterCount() ? text(req.getParameter(i)) : "";
    }

    private static String text(Object o) {
        return o == null ? "" : o instanceof byte[] ? new String((byte[]) o, UTF_8) : o.toString();
    }

    private static int num(XmlRpcRequest req, int i) {
        Object o = i < req.getParameterCount() ? req.getParameter(i) : null;
        return o instanceof Number ? ((Number) o).intValue() : -1;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(UTF_8);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> m = map(keysAndValues);
        m.put("result", true);
        return m;
    }

    private static Map<String, Object> fail(String message) {
        return map("result", false, "result_text", bytes(message));
    }

    // ---- seed state: ids are stable, times are relative to now ----

    private long ago(long days, long hours) {
        return now - days * DAY - hours * HOUR;
    }

    private void seed() {
        long today = Math.max(now - 30 * MINUTE,
                LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        User alice = new User("1", "alice", "secret", base + "/avatar/1.png");
        User bob = new User("2", "bob", "hunter2", "");
        User carol = new User("3", "carol", "grace", base + "/avatar/3.png");

        new Forum("1", "-1", "General", "Everyday talk among members").subOnly = true;
        Forum f2 = new Forum("2", "1", "Daily Devotions", "One short devotion every morning");
        Forum f3 = new Forum("3", "1", "Prayer Requests", "Tell us what to pray for");
        new Forum("4", "-1", "Bible Study", "Studies book by book");
        Forum f5 = new Forum("5", "4", "Old Testament", "From Genesis to Malachi");
        Forum f6 = new Forum("6", "4", "New Testament", "From Matthew to Revelation");
        Forum f7 = new Forum("7", "-1", "Testimonies", "Stories of faith, for members");
        f7.isPrivate = true;
        new Forum("8", "-1", "Church Website", "Our church's home page").url = base + "/site";

        // "Morning devotion k" has topic id k; number 25 was posted today, the others a day apart before it.
        User[] people = {alice, bob, carol};
        for (int k = 1; k <= 25; k++) {
            User author = people[k % 3];
            int replies = k * 5 % 7;
            User[] by = replies == 0 ? new User[0] : author != bob ? new User[] {bob}
                    : k % 2 == 0 ? new User[] {carol, alice} : new User[] {carol};
            Topic t = new Topic(f2, "", "Morning devotion " + k, author,
                    k % 5 == 0 ? "" : "Psalm " + k + ": a few thoughts on this morning's reading.",
                    k == 25 ? today : ago(26 - k, 0), replies, replies == 0 && k % 2 == 1 ? 0 : 12 + 9 * k,
                    k % 4 == 0 ? 0 : k % 6, by);
            t.closed = k == 20;
            t.deleted = k == 17;
            if (k <= 10) alice.read.add(t.id);
            if (k == 25) alice.subTopics.add(t.id);
        }
        Topic first = new Topic(f2, "TOP", "Read this first", alice, "How this forum works.", ago(30, 3), 4, 320, 12,
                bob, carol);
        Topic rules = new Topic(f2, "TOP", "Posting guidelines", carol, "", ago(31, 3), 0, 150, 3);
        new Topic(f2, "TOP", "Old posting rules", bob, "Replaced by the guidelines.", ago(60, 0), 1, 80, 0, alice)
                .deleted = true;
        new Topic(f2, "ANN", "Welcome to the forum", alice, "Glad you are here.", ago(90, 0), 7, 540, 20, bob, carol);
        alice.read.add(rules.id);
        bob.subTopics.add(first.id);

        Topic grace = new Topic(f3, "", "Amazing grace for today", carol, "A verse that carried me this week.",
                ago(3, 6), 2, 45, 5, alice, bob);
        new Topic(f3, "", "Please pray for my mother", bob, "She has surgery on Friday.", ago(6, 7), 3, 60, 9, alice);
        new Topic(f3, "", "Thanks for your prayers", alice, "", ago(9, 8), 0, 0, 0);
        new Topic(f5, "", "Genesis reading plan", alice, "A chapter a day.", ago(12, 5), 1, 38, 2, bob);
        new Topic(f5, "", "Psalms of comfort", bob, "Which psalm helps you most?", ago(15, 4), 0, 17, 0);
        new Topic(f6, "", "Grace in Ephesians", carol, "Notes on chapter two.", ago(4, 9), 2, 29, 4, bob);
        new Topic(f6, "", "Parables of Jesus", alice, "", ago(20, 5), 1, 22, 1, carol);
        new Topic(f7, "", "How I came to faith", bob, "A neighbour invited me.", ago(8, 10), 2, 70, 11, carol);
        new Topic(f7, "", "Healed and grateful", carol, "A year after the accident.", ago(25, 11), 0, 33, 6);
        for (Topic t : topics.values()) if (t.forum == f3) alice.read.add(t.id);
        alice.subTopics.add(grace.id);
        alice.subForums.addAll(List.of("3", "4"));

        // Conversation i + 1 is alice's (i + 1)-th newest: with bob every fifth, otherwise with carol.
        String[] subjects = {"Prayer partners", "Study notes", "Sunday lunch", "Choir practice", "Verse of the week"};
        for (int i = 0; i < 23; i++) {
            User other = i % 5 == 0 ? bob : carol, author = i % 3 == 0 ? other : alice;
            new Conv(subjects[i % 5] + " #" + (23 - i), i == 0 ? today : ago(i, i % 4 + 1), author,
                    List.of(author == alice ? other : alice));
        }
        new Conv("Choir schedule", ago(2, 5), carol, List.of(bob));
    }
}
