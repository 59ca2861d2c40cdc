/*
 * Holds per-module forum state and reaches each module's forum server through a cached ForumApi.
 * Setup runs in order: prepareModule picks the current module, initialize reads its configuration
 * document, login signs in, downloadTopics fills a cache, and loadTopics copies that cache into
 * the module's ConversationSelection; loadForums chains these steps. The sign-in session lives in
 * the manager and reaches a module only through markLoaded. Every server answer is a struct map
 * whose result flag succeeded reads. Paged calls turn a page and a page size into an inclusive
 * start and end index.
 */
package app.core.data.forum;

import com.appyet.manager.ModuleManager;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import app.core.api.ApiResponse.ApiResult;
import app.core.api.ApiResponse.SubscribeResult;
import app.core.net.ForumApi;
import app.core.net.ForumService;

/**
 * The forum state of each module and the calls to its server. A list that the server refuses
 * throws an exception with the server's message; the calls that return an ApiResult hand the
 * refusal back instead. Paged lists take a page index and a page size.
 */
public class ForumManager {
    private final ModuleManager moduleManager;
    private final ForumService forumService;
    /**
     * One selection per module, made on first request and never replaced.
     */
    private final Map<Long, ConversationSelection> selections = new ConcurrentHashMap<>();
    private final Map<Long, ForumApi> apis = new ConcurrentHashMap<>();
    /**
     * Downloaded trees, kept apart from ConversationSelection.topics, which loadTopics fills with
     * a copy.
     */
    private final Map<Long, List<ForumTopic>> forumTrees = new ConcurrentHashMap<>();
    private final Map<Long, List<ForumTopic>> subscribedForums = new ConcurrentHashMap<>();
    /**
     * The module prepareModule picked; initialize and login act on it.
     */
    private volatile ConversationSelection current;
    private volatile boolean initialized = false;
    /**
     * Shared by all modules; the last successful login sets it.
     */
    private volatile ConversationSelection.UserSession session;

    public ForumManager(ModuleManager moduleManager, ForumService forumService) {
        this.moduleManager = moduleManager;
        this.forumService = forumService;
    }

    public ConversationSelection getSelection(long moduleId) {
        ConversationSelection selection = selections.get(moduleId);
        if (selection == null) {
            selection = new ConversationSelection(moduleId);
            // putIfAbsent keeps the first selection when two threads race, so every caller shares
            // one instance.
            ConversationSelection earlier = selections.putIfAbsent(moduleId, selection);
            if (earlier != null) {
                selection = earlier;
            }
        }
        return selection;
    }

    /**
     * Makes the module the one that initialize and login apply to.
     */
    public void prepareModule(long moduleId) throws Exception {
        // The client is created first, so a module whose forum URL fails throws and leaves current
        // unchanged.
        api(moduleId);
        current = getSelection(moduleId);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Reads the prepared module's configuration document. Without a document it fails with the
     * output message of the fetch.
     */
    public void initialize(String xml, String outputMessage) throws Exception {
        // A null or empty document is how a failed fetch arrives; its status line, such as "404
        // Not Found", becomes the exception message.
        if (xml == null || xml.length() == 0) {
            throw new Exception(outputMessage);
        }
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        // Only the exact text "1" turns a setting on; a missing tag gives null and so false.
        current.guestSearch = "1".equals(setting(document, "guest_search"));
        current.newPostTracking = "1".equals(setting(document, "new_post_tracking"));
        // Null when the document has no web_url element.
        current.webUrl = setting(document, "web_url");
        initialized = true;
    }

    /**
     * Downloads the forum tree; loadTopics then hands it to the module.
     */
    public void downloadTopics(long moduleId) throws Exception {
        Map<String, Object> answer = require(api(moduleId).call("get_forum"));
        // A refusal throws inside require, so neither the tree nor the download time changes.
        forumTrees.put(moduleId, forums(answer));
        getSelection(moduleId).syncInfo = new Date();
    }

    public void loadTopics(long moduleId) {
        List<ForumTopic> tree = forumTrees.get(moduleId);
        // Stores a copy, so changes to the module's list leave the cache alone. With no tree the
        // module gets an empty list, which still counts as loaded.
        getSelection(moduleId).topics = tree == null ? new ArrayList<ForumTopic>() : new ArrayList<>(tree);
    }

    /**
     * Loads the forum tree when the module has none: prepare, initialize, download and load.
     */
    public void loadForums(long moduleId) throws Exception {
        ConversationSelection selection = getSelection(moduleId);
        // Any list, even an empty one, ends the load; deleteTopics is what forces a new download.
        if (selection.topics != null) {
            return;
        }
        prepareModule(moduleId);
        // Fetched and read only while the manager is not yet initialized.
        if (!isInitialized()) {
            // Passes the fetched document and the fetch's status line; a failed fetch gives a null
            // document, and initialize throws with that status line.
            initialize(forumService.getXml(selection), forumService.getOutputMessage(selection));
        }
        downloadTopics(moduleId);
        loadTopics(moduleId);
    }

    public ForumTopic getTopic(long moduleId, String forumId) {
        List<ForumTopic> topics = getSelection(moduleId).topics;
        if (topics != null) {
            for (ForumTopic topic : topics) {
                // Linear search by id over the loaded tree; null when the tree is not loaded or
                // holds no match.
                if (topic.id.equals(forumId)) {
                    return topic;
                }
            }
        }
        return null;
    }

    /** Forgets when the forum tree was downloaded, so the next load downloads it again. */
    public void deleteSelections(long moduleId) {
        // Only the time is cleared; the loaded list stays, so loadForums still returns early.
        getSelection(moduleId).syncInfo = null;
    }

    /** Drops the downloaded forum tree. */
    public void deleteTopics(long moduleId) {
        forumTrees.remove(moduleId);
        // Null makes the next loadForums run the whole chain again.
        getSelection(moduleId).topics = null;
    }

    /**
     * Signs in to the prepared module; later calls carry the credentials. Without a user name
     * (nothing stored) it does nothing and returns null.
     */
    public ApiResult<ConversationSelection.UserSession> login(String userName, String password) throws Exception {
        // Nothing is sent without a user name; a null password is sent as empty bytes.
        if (userName == null) {
            return null;
        }
        ForumApi api = api(current.moduleId);
        Map<String, Object> answer = api.call("login", ForumApi.bytes(userName), ForumApi.bytes(password));
        // A refused login returns the server's message rather than throwing.
        if (!succeeded(answer)) {
            return new ApiResult<>(false, message(answer), null);
        }
        // Credentials are set only after success, so a refused login keeps whatever the client
        // held before.
        api.setCredentials(userName, password);
        // Id and name are read from the answer as text, so byte values and plain strings both
        // work.
        session = new ConversationSelection.UserSession(ForumApi.text(answer.get("user_id")),
                ForumApi.text(answer.get("username")));
        return new ApiResult<>(true, null, session);
    }

    public boolean hasSession() {
        return session != null;
    }

    /** The module takes the manager's session: the signed-in user, or null for a guest. */
    public void markLoaded(long moduleId) {
        // Copies null when no login has succeeded, which marks the module as a guest.
        getSelection(moduleId).userSession = session;
    }

    /** A forum's topics; mode "TOP" lists the sticky ones, "ANN" the announcements, "" the rest. */
    public List<TopicItem> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // Page 2 with a page size of 20 asks for topics 40 to 59; a refusal throws with
        // result_text.
        return topics(require(api(moduleId).call("get_topic", forumId, start(page, pageSize), end(page, pageSize), mode)));
    }

    public List<TopicItem> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(require(api(moduleId).call("get_subscribed_topic", start(page, pageSize), end(page, pageSize))));
    }

    public List<TopicItem> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // A null user name is sent as empty bytes and a null user id as an empty string.
        return topics(require(api(moduleId).call("get_participated_topic", ForumApi.bytes(userName),
                start(page, pageSize), end(page, pageSize), nonNull(userId))));
    }

    public List<TopicItem> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(require(api(moduleId).call("get_unread_topic", start(page, pageSize), end(page, pageSize))));
    }

    public List<TopicItem> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(require(api(moduleId).call("get_latest_topic", start(page, pageSize), end(page, pageSize))));
    }

    public List<TopicItem> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(require(api(moduleId).call("search_topic", ForumApi.bytes(query),
                start(page, pageSize), end(page, pageSize))));
    }

    public ApiResult<List<TopicItem>> getStartedByTopics(long moduleId, String userName, String userId) throws Exception {
        // Not paged; a refusal still comes back with success false and an empty list, since topics
        // finds no array.
        Map<String, Object> answer = api(moduleId).call("get_user_topic", ForumApi.bytes(userName), nonNull(userId));
        return new ApiResult<>(succeeded(answer), message(answer), topics(answer));
    }

    public ApiResult<List<TopicItem>> getRepliedByTopics(long moduleId, String userName, String userId) throws Exception {
        Map<String, Object> answer = api(moduleId).call("get_user_reply_post", ForumApi.bytes(userName), nonNull(userId));
        return new ApiResult<>(succeeded(answer), message(answer), topics(answer));
    }

    /** Fetches the subscribed forums unless they are cached. */
    public void refreshSubscriptions(long moduleId) throws Exception {
        // Cached until clearSubscriptions; a refusal throws and caches nothing, so the next call
        // asks again.
        if (!subscribedForums.containsKey(moduleId)) {
            subscribedForums.put(moduleId, forums(require(api(moduleId).call("get_subscribed_forum"))));
        }
    }

    public List<ForumTopic> getSubscribedForums(long moduleId) {
        List<ForumTopic> forums = subscribedForums.get(moduleId);
        // Returns the cached list itself, or a new empty one before any fetch.
        return forums == null ? new ArrayList<ForumTopic>() : forums;
    }

    public void clearSubscriptions(long moduleId) {
        subscribedForums.remove(moduleId);
    }

    public SubscribeResult subscribeTopic(long moduleId, String topicId) throws Exception {
        Map<String, Object> answer = api(moduleId).call("subscribe_topic", topicId);
        // Success and message come from the server's result and result_text fields.
        return new SubscribeResult(succeeded(answer), message(answer));
    }

    public SubscribeResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        Map<String, Object> answer = api(moduleId).call("unsubscribe_topic", topicId);
        return new SubscribeResult(succeeded(answer), message(answer));
    }

    @SuppressWarnings("unchecked")
    public ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        Map<String, Object> answer = api(moduleId).call("get_conversations", start(page, pageSize), end(page, pageSize));
        if (!succeeded(answer)) {
            // A refusal returns its message; only a successful answer is parsed.
            return new ApiResult<>(false, message(answer), null);
        }
        ConversationPage result = new ConversationPage();
        result.conversations = new ArrayList<>();
        // Read as an Integer; it can exceed the number of entries on this page.
        result.total = (Integer) answer.get("total_conversation_num");
        // Each entry of list is a struct map whose fields are copied into a Conversation.
        for (Object value : (Object[]) answer.get("list")) {
            Map<String, Object> struct = (Map<String, Object>) value;
            Conversation conversation = new Conversation();
            conversation.id = ForumApi.text(struct.get("conv_id"));
            conversation.title = ForumApi.text(struct.get("conv_title"));
            conversation.authorId = ForumApi.text(struct.get("last_user_id"));
            conversation.time = (Date) struct.get("last_conv_time");
            conversation.participants = (HashMap<String, Object>) struct.get("participants");
            result.conversations.add(conversation);
        }
        return new ApiResult<>(true, null, result);
    }

    /** Posts a new topic in a forum; the data is the new topic's id. */
    public ApiResult<String> newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        Map<String, Object> answer = api(moduleId).call("new_topic", nonNull(forumId), ForumApi.bytes(subject), ForumApi.bytes(body));
        // On a refusal topic_id is absent, so the data is null.
        return new ApiResult<>(succeeded(answer), message(answer), ForumApi.text(answer.get("topic_id")));
    }

    /** Starts a conversation with one recipient; the data is the new conversation's id. */
    public ApiResult<String> newConversation(long moduleId, String recipient, String subject, String body) throws Exception {
        // The recipient is trimmed; a blank one sends an empty recipient array, and the server's
        // answer decides the outcome.
        Object[] recipients = recipient.trim().length() == 0 ? new Object[0] : new Object[]{ForumApi.bytes(recipient.trim())};
        Map<String, Object> answer = api(moduleId).call("new_conversation", recipients, ForumApi.bytes(subject), ForumApi.bytes(body));
        return new ApiResult<>(succeeded(answer), message(answer), ForumApi.text(answer.get("conv_id")));
    }

    private ForumApi api(long moduleId) throws Exception {
        ForumApi api = apis.get(moduleId);
        if (api == null) {
            // Built on first use from the module's forum URL and reused for every later call, so
            // credentials set by login stay with this client.
            api = new ForumApi(moduleManager.getModule(moduleId).getForumUrl());
            apis.put(moduleId, api);
        }
        return api;
    }

    private static int start(int page, int pageSize) {
        return page * pageSize;
    }

    private static int end(int page, int pageSize) {
        // Inclusive last index: page 0 with a page size of 10 ends at 9.
        return page * pageSize + pageSize - 1;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static String setting(Document document, String name) {
        NodeList nodes = document.getElementsByTagName(name);
        // Text of the first element with that tag, trimmed; null when there is none.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static boolean succeeded(Map<String, Object> answer) {
        // A missing result, or any value but Boolean true, counts as a refusal.
        return Boolean.TRUE.equals(answer.get("result"));
    }

    private static String message(Map<String, Object> answer) {
        return ForumApi.text(answer.get("result_text"));
    }

    private static Map<String, Object> require(Map<String, Object> answer) throws Exception {
        if (!succeeded(answer)) {
            throw new Exception(message(answer));
        }
        return answer;
    }

    private static boolean flag(Object value) {
        return Boolean.TRUE.equals(value);
    }

    private static int count(Object value) {
        // An absent number counts as zero; any other value must be an Integer.
        return value == null ? 0 : (Integer) value;
    }

    @SuppressWarnings("unchecked")
    private static List<ForumTopic> forums(Map<String, Object> answer) {
        List<ForumTopic> forums = new ArrayList<>();
        // The server's forum list is flat; parentId is what links children to their parents.
        for (Object value : (Object[]) answer.get("forums")) {
            Map<String, Object> struct = (Map<String, Object>) value;
            ForumTopic forum = new ForumTopic();
            forum.id = ForumApi.text(struct.get("forum_id"));
            forum.parentId = ForumApi.text(struct.get("parent_id"));
            forum.name = ForumApi.text(struct.get("forum_name"));
            // Flags are true only for Boolean true, so an absent flag is false.
            forum.subOnly = flag(struct.get("sub_only"));
            forum.url = ForumApi.text(struct.get("url"));
            forum.hasNewPosts = flag(struct.get("new_post"));
            forums.add(forum);
        }
        return forums;
    }

    /** The topics of an answer; a refusal has none. */
    @SuppressWarnings("unchecked")
    private static List<TopicItem> topics(Map<String, Object> answer) {
        List<TopicItem> topics = new ArrayList<>();
        Object[] values = (Object[]) answer.get("topics");
        if (values == null) {
            return topics;
        }
        for (Object value : values) {
            Map<String, Object> struct = (Map<String, Object>) value;
            TopicItem topic = new TopicItem();
            // Fields with no matching key, such as isTop or shareUrl, keep their defaults.
            topic.forumId = ForumApi.text(struct.get("forum_id"));
            topic.forumName = ForumApi.text(struct.get("forum_name"));
            topic.topicId = ForumApi.text(struct.get("topic_id"));
            topic.title = ForumApi.text(struct.get("topic_title"));
            topic.userId = ForumApi.text(struct.get("topic_author_id"));
            topic.authorName = ForumApi.text(struct.get("topic_author_name"));
            topic.avatarUrl = ForumApi.text(struct.get("icon_url"));
            topic.shortContent = ForumApi.text(struct.get("short_content"));
            topic.replyCount = count(struct.get("reply_number"));
            topic.viewCount = count(struct.get("view_number"));
            topic.likeCount = count(struct.get("like_count"));
            topic.createdDate = (Date) struct.get("post_time");
            topic.lastPostDate = (Date) struct.get("last_reply_time");
            // The server gives one reply time, and it is used for both dates.
            topic.lastReplyDate = topic.lastPostDate;
            topic.lastReplierName = ForumApi.text(struct.get("last_reply_author_name"));
            // Inverted: a topic with new posts is unread.
            topic.isRead = !flag(struct.get("new_post"));
            topic.isSubscribed = flag(struct.get("is_subscribed"));
            topic.isClosed = flag(struct.get("is_closed"));
            topic.isDeleted = flag(struct.get("is_deleted"));
            topics.add(topic);
        }
        return topics;
    }
}
