// Stand-in for the Dropbox API v2 hosts (api.dropboxapi.com, content.dropboxapi.com): the routes
// the app calls through dropbox-core-sdk, doing the work on a folder of this machine (a Dropbox
// path "/a/b" is <root>/a/b). DropboxActivity points the client here when the system property
// dropbox.base.url holds this server's URL. Any bearer token is taken as signed in.
package localcloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DropboxServer extends CloudServer {

    private final File sessions;
    private final Map<String, File> uploads = new HashMap<>();

    public DropboxServer(File root) {
        super(root);
        sessions = new File(root.getParentFile(), root.getName() + ".sessions");
        sessions.mkdirs();
    }

    @Override
    protected JsonObject unauthorized() {
        return error("expired_access_token", null);
    }

    @Override
    protected void handle(HttpExchange exchange, String route) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        boolean content = header != null;
        JsonElement parsed = GSON.fromJson(content ? header : new String(body(exchange), StandardCharsets.UTF_8), JsonElement.class);
        JsonObject arg = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        Object result;
        synchronized (this) {
            result = route(exchange, route, arg);
        }
        if (result instanceof File) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", ascii(GSON.toJson(metadata((File) result))));
            sendFile(exchange, (File) result);
        } else if (result instanceof JsonObject && ((JsonObject) result).has("error")) {
            sendJson(exchange, 409, result);
        } else if (result == null) {
            send(exchange, 404, "text/plain", ("Unknown route " + route).getBytes(StandardCharsets.UTF_8));
        } else {
            sendJson(exchange, 200, result);
        }
    }

    private Object route(HttpExchange exchange, String route, JsonObject arg) throws IOException {
        switch (route) {
            case "/2/files/list_folder": {
                File folder = file(arg.get("path").getAsString());
                if (!folder.isDirectory()) {
                    return error("path", "not_found");
                }
                JsonArray entries = new JsonArray();
                for (File child : folder.listFiles()) {
                    entries.add(metadata(child));
                }
                JsonObject result = new JsonObject();
                result.add("entries", entries);
                // The cursor is random and no route here accepts it, and has_more is always false.
                // Folders come back whole and one level deep, since a recursive argument is not
                // read, while Dropbox pages long listings and can list recursively.
                result.addProperty("cursor", UUID.randomUUID().toString());
                result.addProperty("has_more", false);
                return result;
            }
            case "/2/files/get_metadata": {
                File file = file(arg.get("path").getAsString());
                return file.exists() ? metadata(file) : error("path", "not_found");
            }
            case "/2/files/download": {
                File file = file(arg.get("path").getAsString());
                return file.isFile() ? file : error("path", "not_found");
            }
            case "/2/files/upload":
                return commit(exchange, arg, null);
            case "/2/files/upload_session/start": {
                String id = UUID.randomUUID().toString();
                File part = new File(sessions, id);
                uploads.put(id, part);
                append(exchange, part);
                JsonObject result = new JsonObject();
                result.addProperty("session_id", id);
                return result;
            }
            case "/2/files/upload_session/append_v2":
            case "/2/files/upload_session/finish": {
                JsonObject cursor = arg.getAsJsonObject("cursor");
                File part = uploads.get(cursor.get("session_id").getAsString());
                boolean finish = route.endsWith("finish");
                if (part == null || part.length() != cursor.get("offset").getAsLong()) {
                    JsonObject lookup = new JsonObject();
                    lookup.addProperty(".tag", part == null ? "not_found" : "incorrect_offset");
                    if (part != null) {
                        lookup.addProperty("correct_offset", part.length());
                    }
                    return finish ? error("lookup_failed", lookup) : error(lookup);
                }
                if (!finish) {
                    append(exchange, part);
                    return JsonNull.INSTANCE;
                }
                uploads.remove(cursor.get("session_id").getAsString());
                return commit(exchange, arg.getAsJsonObject("commit"), part);
            }
            case "/2/files/create_folder": {
                File folder = file(arg.get("path").getAsString());
                if (folder.exists()) {
                    return error("path", conflict("folder"));
                }
                return folder.mkdirs() ? metadata(folder) : error("path", "no_write_permission");
            }
            case "/2/files/delete": {
                File file = file(arg.get("path").getAsString());
                if (!file.exists()) {
                    return error("path_lookup", "not_found");
                }
                JsonObject result = metadata(file);
                delete(file);
                return result;
            }
            case "/2/files/move":
            case "/2/files/copy": {
                File from = file(arg.get("from_path").getAsString());
                File to = file(arg.get("to_path").getAsString());
                if (!from.exists()) {
                    return error("from_lookup", "not_found");
                }
                if (to.exists()) {
                    return error("to", conflict(to.isDirectory() ? "folder" : "file"));
                }
                to.getParentFile().mkdirs();
                if (route.endsWith("move")) {
                    if (!from.renameTo(to)) {
                        return error("to", "no_write_permission");
                    }
                } else {
                    copyTree(from, to);
                }
                return metadata(to);
            }
            case "/2/users/get_space_usage": {
                long used = used(root);
                JsonObject allocation = new JsonObject();
                allocation.addProperty(".tag", "individual");
                allocation.addProperty("allocated", used + root.getUsableSpace());
                JsonObject result = new JsonObject();
                result.addProperty("used", used);
                result.add("allocation", allocation);
                return result;
            }
            default:
                return null;
        }
    }

    /** Writes the request body to the path of the commit arguments; mode "add" keeps an existing file. */
    private Object commit(HttpExchange exchange, JsonObject commit, File part) throws IOException {
        File file = file(commit.get("path").getAsString());
        JsonElement mode = commit.get("mode");
        // A mode of "update" is handled like "overwrite" without checking its rev, and autorename
        // is not read, so a conflict always fails where Dropbox could save the file under a new
        // name.
        String tag = mode == null ? "add" : mode.isJsonPrimitive() ? mode.getAsString() : mode.getAsJsonObject().get(".tag").getAsString();
        if (file.isDirectory() || (file.exists() && "add".equals(tag))) {
            return error("path", conflict(file.isDirectory() ? "folder" : "file"));
        }
        file.getParentFile().mkdirs();
        File written = part != null ? part : new File(sessions, UUID.randomUUID().toString());
        append(exchange, written);
        file.delete();
        if (!written.renameTo(file)) {
            return error("path", "no_write_permission");
        }
        return metadata(file);
    }

    private static void append(HttpExchange exchange, File part) throws IOException {
        try (OutputStream out = new FileOutputStream(part, true)) {
            copy(in(exchange), out, Long.MAX_VALUE);
        }
    }

    private File file(String path) {
        // Paths are matched with the local file system's case rules, while Dropbox paths are
        // case-insensitive on every platform.
        return path.isEmpty() || path.equals("/") ? root : new File(root, path.substring(1));
    }

    private JsonObject metadata(File file) {
        String path = file.equals(root) ? "" : file.getAbsolutePath().substring(root.getAbsolutePath().length());
        JsonObject m = new JsonObject();
        m.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        m.addProperty("name", file.getName());
        // The id is a hash of the lowercase path, so it changes when a file moves, and rev follows
        // only the modified time. Dropbox keeps an id across moves and gives each revision its own
        // rev. There is no content_hash.
        m.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
        m.addProperty("path_lower", path.toLowerCase());
        m.addProperty("path_display", path);
        if (file.isFile()) {
            m.addProperty("client_modified", utc(file.lastModified()));
            m.addProperty("server_modified", utc(file.lastModified()));
            m.addProperty("rev", String.format("%016x", file.lastModified()));
            m.addProperty("size", file.length());
        }
        return m;
    }

    private static JsonObject error(String tag, Object value) {
        JsonObject inner = new JsonObject();
        inner.addProperty(".tag", tag);
        if (value instanceof String) {
            JsonObject leaf = new JsonObject();
            leaf.addProperty(".tag", (String) value);
            inner.add(tag, leaf);
        } else if (value != null) {
            inner.add(tag, (JsonElement) value);
        }
        return error(inner);
    }

    private static JsonObject error(JsonObject inner) {
        JsonObject e = new JsonObject();
        // error_summary is set to the error's JSON text here, while Dropbox sends a
        // slash-separated summary such as path/not_found/.
        e.addProperty("error_summary", GSON.toJson(inner));
        e.add("error", inner);
        return e;
    }

    private static JsonObject conflict(String what) {
        JsonObject c = new JsonObject();
        c.addProperty(".tag", "conflict");
        c.addProperty("conflict", what);
        return c;
    }

    /** HTTP headers carry ASCII: other characters go as JSON escapes, as Dropbox sends them. */
    private static String ascii(String json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toCharArray()) {
            out.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }
}
