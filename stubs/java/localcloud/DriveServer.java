// Stand-in for the Google Drive v3 host (www.googleapis.com): the calls the app makes through
// google-api-services-drive (files list/get/create/update/copy/delete, media download with
// ranges (also under /download/), resumable uploads, about), doing the work on a folder of this machine. The folder is
// the Drive's root, id "root"; other ids are handed out per path while the server runs.
// GoogleDriveActivityV3 points the client here when the system property googledrive.base.url
// holds this server's URL. Any bearer token is taken as signed in.
package localcloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer extends CloudServer {

    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern FILE = Pattern.compile("/(upload/|download/)?drive/v3/files(?:/([^/]+))?(/copy)?");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

    private final Map<String, String> paths = new HashMap<>();
    private final Map<String, String> ids = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final File sessions;

    private static class Upload {
        File part;
        String id;
        JsonObject metadata;
    }

    public DriveServer(File root) {
        super(root);
        sessions = new File(root.getParentFile(), root.getName() + ".sessions");
        sessions.mkdirs();
        paths.put("root", "");
        ids.put("", "root");
    }

    @Override
    protected JsonObject unauthorized() {
        return error(401, "Invalid Credentials");
    }

    @Override
    protected void handle(HttpExchange exchange, String path) throws IOException {
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher m = FILE.matcher(path);
        File media = null;
        Object result;
        synchronized (this) {
            if (path.equals("/drive/v3/about")) {
                JsonObject quota = new JsonObject();
                long used = used(root);
                // The limit here is local disk space plus usage, not the account's storage quota
                // that Drive reports.
                quota.addProperty("limit", String.valueOf(used + root.getUsableSpace()));
                quota.addProperty("usage", String.valueOf(used));
                JsonObject user = new JsonObject();
                // Every caller gets this same fixed user, whereas the real about resource
                // describes the account that owns the token.
                user.addProperty("displayName", "Test User");
                JsonObject about = new JsonObject();
                about.add("user", user);
                about.add("storageQuota", quota);
                result = about;
            } else if (!m.matches()) {
                result = error(404, "Not Found");
            } else if ("upload/".equals(m.group(1))) {
                result = upload(exchange, method, m.group(2), query);
            } else if (m.group(2) == null && method.equals("GET")) {
                result = list(query.get("q"));
            } else if (m.group(2) == null) {
                JsonObject metadata = json(exchange);
                // Names map straight to paths on disk, so a second file with an existing name
                // lands on the same path and its resource comes back. Drive itself would keep two
                // separate files with the same name in one folder.
                File file = newFile(metadata);
                result = file == null ? error(404, "File not found") : create(file, metadata);
            } else {
                File file = file(m.group(2));
                if (file == null || !file.exists()) {
                    result = error(404, "File not found: " + m.group(2));
                } else if (m.group(3) != null) {
                    JsonObject metadata = json(exchange);
                    if (!metadata.has("name")) {
                        metadata.addProperty("name", "Copy of " + file.getName());
                    }
                    if (!metadata.has("parents")) {
                        metadata.add("parents", resource(file).get("parents"));
                    }
                    File copy = newFile(metadata);
                    if (copy == null) {
                        result = error(404, "File not found");
                    } else {
                        // Folders are copied here as whole trees, while Drive's files.copy refuses
                        // to copy a folder.
                        copyTree(file, copy);
                        result = resource(copy);
                    }
                } else if (method.equals("DELETE")) {
                    delete(file);
                    forget(relative(file));
                    result = "";
                } else if (method.equals("PATCH")) {
                    result = update(file, json(exchange));
                } else if ("media".equals(query.get("alt"))) {
                    media = file;
                    result = null;
                } else {
                    result = resource(file);
                }
            }
        }
        if (media != null) {
            sendFile(exchange, media);
        } else if ("".equals(result)) {
            exchange.sendResponseHeaders(204, -1);
        } else if (result instanceof JsonObject && ((JsonObject) result).has("error")) {
            sendJson(exchange, ((JsonObject) result).getAsJsonObject("error").get("code").getAsInt(), result);
        } else if (result instanceof Integer) {
            exchange.sendResponseHeaders((Integer) result, -1);
        } else {
            sendJson(exchange, 200, result);
        }
    }

    private Object list(String q) {
        // Only the "'id' in parents" and mimeType clauses of q take effect, and other terms such
        // as trashed or name are ignored. Without a parent clause the answer is 404, where Drive
        // would search all files. There is no paging and no nextPageToken.
        Matcher parent = Pattern.compile("'([^']+)' in parents").matcher(q == null ? "" : q);
        Matcher type = Pattern.compile("mimeType\\s*=\\s*'([^']+)'").matcher(q == null ? "" : q);
        File folder = parent.find() ? file(parent.group(1)) : null;
        if (folder == null) {
            return error(404, "File not found");
        }
        String mimeType = type.find() ? type.group(1) : null;
        JsonArray files = new JsonArray();
        for (File child : folder.isDirectory() ? folder.listFiles() : new File[0]) {
            JsonObject resource = resource(child);
            if (mimeType == null || mimeType.equals(resource.get("mimeType").getAsString())) {
                files.add(resource);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.add("files", files);
        return result;
    }

    /** Resumable uploads: the first request opens a session (Location), the PUTs bring the bytes. */
    private Object upload(HttpExchange exchange, String method, String id, Map<String, String> query) throws IOException {
        if (query.containsKey("upload_id")) {
            Upload upload = uploads.get(query.get("upload_id"));
            if (upload == null) {
                return error(404, "Upload session not found");
            }
            Matcher range = CONTENT_RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
            if (range.matches() && range.group(1) != null && Long.parseLong(range.group(1)) == upload.part.length()) {
                try (OutputStream out = new FileOutputStream(upload.part, true)) {
                    copy(in(exchange), out, Long.MAX_VALUE);
                }
            }
            if (!range.matches() || range.group(3).equals("*") || upload.part.length() < Long.parseLong(range.group(3))) {
                if (upload.part.length() > 0) {
                    exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.part.length() - 1));
                }
                return 308;
            }
            uploads.remove(query.get("upload_id"));
            File file = upload.id != null ? file(upload.id) : newFile(upload.metadata);
            if (file == null) {
                return error(404, "File not found");
            }
            file.delete();
            upload.part.renameTo(file);
            return upload.id != null ? update(file, upload.metadata) : resource(file);
        }
        // The uploadType parameter is not read, so every upload request without upload_id opens a
        // resumable session, including media and multipart uploads that Drive finishes in a single
        // request.
        Upload upload = new Upload();
        upload.id = id;
        upload.metadata = json(exchange);
        if (id != null && file(id) == null || id == null && newFile(upload.metadata) == null) {
            return error(404, "File not found");
        }
        String session = UUID.randomUUID().toString();
        upload.part = new File(sessions, session);
        upload.part.delete();
        upload.part.createNewFile();
        uploads.put(session, upload);
        exchange.getResponseHeaders().set("Location", url() + exchange.getRequestURI().getPath()
                + "?uploadType=resumable&upload_id=" + session);
        return new JsonObject();
    }

    private Object create(File file, JsonObject metadata) throws IOException {
        if (FOLDER.equals(string(metadata, "mimeType"))) {
            file.mkdirs();
        } else {
            file.createNewFile();
        }
        return resource(file);
    }

    /** Renames and moves (name, parents) of the file. */
    private Object update(File file, JsonObject metadata) {
        String name = string(metadata, "name");
        File parent = metadata.has("parents") ? file(metadata.getAsJsonArray("parents").get(0).getAsString()) : file.getParentFile();
        if (parent == null || !parent.isDirectory()) {
            return error(404, "File not found");
        }
        File target = new File(parent, name != null ? name : file.getName());
        if (!target.equals(file)) {
            String from = relative(file);
            // A name already taken in the target folder gives 403 here, though Drive allows
            // duplicate names.
            if (target.exists() || !file.renameTo(target)) {
                return error(403, "Cannot move " + from);
            }
            String to = relative(target);
            for (Map.Entry<String, String> e : new HashMap<>(ids).entrySet()) {
                if (e.getKey().equals(from) || e.getKey().startsWith(from + "/")) {
                    String moved = to + e.getKey().substring(from.length());
                    ids.remove(e.getKey());
                    ids.put(moved, e.getValue());
                    paths.put(e.getValue(), moved);
                }
            }
        }
        return resource(target);
    }

    private File newFile(JsonObject metadata) {
        JsonArray parents = metadata.getAsJsonArray("parents");
        File parent = file(parents != null && parents.size() > 0 ? parents.get(0).getAsString() : "root");
        String name = string(metadata, "name");
        return parent == null || !parent.isDirectory() ? null : new File(parent, name != null ? name : "Untitled");
    }

    private File file(String id) {
        String path = paths.get(id);
        return path == null ? null : path.isEmpty() ? root : new File(root, path);
    }

    private String relative(File file) {
        return file.equals(root) ? "" : file.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);
    }

    private String id(File file) {
        String path = relative(file);
        String id = ids.get(path);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            ids.put(path, id);
            paths.put(id, path);
        }
        return id;
    }

    private void forget(String path) {
        for (String known : new HashMap<>(ids).keySet()) {
            if (known.equals(path) || known.startsWith(path + "/")) {
                paths.remove(ids.remove(known));
            }
        }
    }

    private JsonObject resource(File file) {
        JsonObject r = new JsonObject();
        String id = id(file);
        r.addProperty("kind", "drive#file");
        r.addProperty("id", id);
        r.addProperty("name", file.getName());
        // Files always report application/octet-stream. A mimeType sent at create or upload is not
        // stored, unlike Drive, which keeps it.
        r.addProperty("mimeType", file.isDirectory() ? FOLDER : "application/octet-stream");
        JsonArray parents = new JsonArray();
        if (!file.equals(root)) {
            parents.add(id(file.getParentFile()));
        }
        r.add("parents", parents);
        r.addProperty("trashed", false);
        r.addProperty("explicitlyTrashed", false);
        // The time comes to whole seconds through utc, while Drive's modifiedTime carries
        // milliseconds.
        r.addProperty("modifiedTime", utc(file.lastModified()));
        if (file.isFile()) {
            r.addProperty("size", String.valueOf(file.length()));
            r.addProperty("webContentLink", url() + "/drive/v3/files/" + id + "?alt=media");
            int dot = file.getName().lastIndexOf('.');
            r.addProperty("fileExtension", dot < 0 ? "" : file.getName().substring(dot + 1));
        }
        return r;
    }

    private static JsonObject json(HttpExchange exchange) throws IOException {
        JsonElement e = GSON.fromJson(new String(body(exchange), StandardCharsets.UTF_8), JsonElement.class);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static JsonObject error(int code, String message) {
        JsonObject reason = new JsonObject();
        reason.addProperty("domain", "global");
        reason.addProperty("reason", code == 404 ? "notFound" : code == 401 ? "authError" : "forbidden");
        reason.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(reason);
        JsonObject inner = new JsonObject();
        inner.add("errors", errors);
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject e = new JsonObject();
        e.add("error", inner);
        return e;
    }
}

