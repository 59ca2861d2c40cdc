/*
 * Wraps one XML-RPC client per forum URL; ForumManager sends method names through call and
 * converts text with bytes and text. Credentials are written into the same config the client
 * holds, so they apply from the next call on.
 */
package app.core.net;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * XML-RPC client of one forum. Once credentials are set, every call carries them (HTTP basic
 * authentication), and the server answers as that user. Text goes both ways as UTF-8 bytes
 * (XML-RPC base64); structs come back as HashMap and arrays as Object[].
 */
public class ForumApi {
    private final XmlRpcClient client = new XmlRpcClient();
    private final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();

    public ForumApi(String forumUrl) throws MalformedURLException {
        config.setServerURL(new URL(forumUrl));
        // Both values are in milliseconds: 15 seconds to connect and 30 to wait for the answer.
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        client.setConfig(config);
    }

    public void setCredentials(String userName, String password) {
        config.setBasicUserName(userName);
        config.setBasicPassword(password);
    }

    /**
     * Calls a method and returns the struct it answers.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> call(String method, Object... params) throws XmlRpcException {
        // An answer that is not a struct fails this cast with ClassCastException.
        return (HashMap<String, Object>) client.execute(method, params);
    }

    public static byte[] bytes(String text) {
        // Null becomes zero-length bytes, so parameters are never null.
        return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Text from an answer: UTF-8 bytes or a plain string; null stays null.
     */
    public static String text(Object value) {
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        // Other values become text through toString; for example, an Integer id 42 becomes "42".
        return value == null ? null : value.toString();
    }
}
