/*
 * Fetches a module's configuration document over HTTP and records a status line per module.
 * ForumManager.loadForums passes that status line to initialize as the reason when the document is
 * null. The message map is kept across calls and holds each module's latest outcome.
 */
package app.core.net;

import com.appyet.data.Module;
import com.appyet.manager.ModuleManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.data.forum.ConversationSelection;

/**
 * Fetches a forum's configuration document: an HTTP GET of the module's forum URL.
 */
public class ForumService {
    private final ModuleManager moduleManager;
    private final Map<Long, String> outputMessages = new ConcurrentHashMap<>();

    public ForumService(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    /**
     * The document, or null when the server can't be reached or doesn't answer 200; the reason
     * is then the output message.
     */
    public String getXml(ConversationSelection selection) {
        Module module = moduleManager.getModule(selection.moduleId);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(module.getForumUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                outputMessages.put(selection.moduleId,
                        connection.getResponseCode() + " " + connection.getResponseMessage());
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                return out.toString("UTF-8");
            } finally {
                // Runs on success, on a non-200 status and on a read error.
                connection.disconnect();
            }
        } catch (IOException ex) {
            outputMessages.put(selection.moduleId, ex.toString());
            return null;
        }
    }

    /**
     * The status of the last fetch for this module: "200 OK", "404 Not Found", or the error.
     */
    public String getOutputMessage(ConversationSelection selection) {
        return outputMessages.get(selection.moduleId);
    }
}
