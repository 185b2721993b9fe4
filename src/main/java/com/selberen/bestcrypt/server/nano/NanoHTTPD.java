/*
 * Wraps the library server and the app's answers to it. start builds the inner Server with a
 * ContentResolver and MimeTypes. For each request, Server reads PUT and POST bodies into temp
 * files, maps the method to the app's Method enum and calls the outer serve, which turns the path
 * into an IFile and hands it to serveFile. serveFile builds ETag, Range and 304 answers around the
 * file's stream, and serveDirectory renders a folder as HTML.
 */
package com.selberen.bestcrypt.server.nano;

import android.content.ContentResolver;

import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.mimetype.MimeTypes;
import com.selberen.bestcrypt.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's local HTTP server for viewers that play files over http://127.0.0.1. The HTTP work
 * (sockets, request parsing, keep-alive, sending bodies) is done by the NanoHTTPD library
 * (org.nanohttpd, package fi.iki.elonen); this class hands each request to serve(...) with the
 * app's ContentResolver and MimeTypes, and serves IFiles with Range support.
 */
public abstract class NanoHTTPD {

    private static final String MIME_PLAINTEXT = "text/plain";
    private static final String MIME_HTML = "text/html";

    private final String hostname;
    private final int port;
    private Server server;
    /**
     * Read by each request's temp-file manager through the adapter set in Server's constructor.
     */
    private TempFileManagerFactory tempFileManagerFactory = new DefaultTempFileManagerFactory();

    public NanoHTTPD(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    /**
     * A response of the library, built with the status codes of the library.
     */
    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        public Response(Status status, String mimeType, InputStream data, long totalBytes) {
            super(status, mimeType, data, totalBytes);
        }

        public Response(Status status, String mimeType, String text) {
            // The body is the UTF-8 bytes of the text, and the length is their count rather than
            // the character count: "é" is 1 char but 2 bytes.
            this(status, mimeType, new ByteArrayInputStream(bytes(text)), bytes(text).length);
        }

        /** HEAD: the library would send the body too; the headers say the length, no body follows. */
        @Override
        protected long sendContentLengthHeaderIfNotAlreadyPresent(PrintWriter pw, long defaultSize) {
            long size = super.sendContentLengthHeaderIfNotAlreadyPresent(pw, defaultSize);
            // The super call has already written the header; only the byte count kept for the body
            // is changed.
            return getRequestMethod() == fi.iki.elonen.NanoHTTPD.Method.HEAD ? 0 : size;
        }

        private static byte[] bytes(String text) {
            try {
                // getBytes with a charset name declares UnsupportedEncodingException, an
                // IOException; Java always supports UTF-8, so the empty fallback is for the
                // compiler's sake.
                return text == null ? new byte[0] : text.getBytes("UTF-8");
            } catch (IOException e) {
                return new byte[0];
            }
        }
    }

    private class Server extends fi.iki.elonen.NanoHTTPD {
        private final ContentResolver contentResolver;
        private final MimeTypes mimeTypes;

        Server(ContentResolver contentResolver, MimeTypes mimeTypes) {
            super(hostname, port);
            this.contentResolver = contentResolver;
            this.mimeTypes = mimeTypes;
            // Every temp file the library asks for comes from this class's factory, adapted to the
            // library's interface by TempFiles.
            setTempFileManagerFactory(new fi.iki.elonen.NanoHTTPD.TempFileManagerFactory() {
                @Override
                public fi.iki.elonen.NanoHTTPD.TempFileManager create() {
                    return new TempFiles(tempFileManagerFactory.create());
                }
            });
        }

        @Override
        public fi.iki.elonen.NanoHTTPD.Response serve(IHTTPSession session) {
            Map<String, String> files = new HashMap<>();
            // The library's method is matched by name to the app's own enum; PUT and POST bodies
            // are read before serve sees them.
            com.selberen.bestcrypt.server.nano.Method method = com.selberen.bestcrypt.server.nano.Method.lookup(session.getMethod().name());
            if (method == com.selberen.bestcrypt.server.nano.Method.PUT || method == com.selberen.bestcrypt.server.nano.Method.POST) {
                try {
                    // parseBody fills files with entries for the body's temp files, which come
                    // from the manager set in the constructor.
                    session.parseBody(files);
                } catch (Exception e) {
                    return new NanoHTTPD.Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: " + e.getMessage());
                }
            }
            return NanoHTTPD.this.serve(session.getUri(), method, session.getHeaders(), session.getParms(), files, contentResolver, mimeTypes);
        }

        void closeClients() {
            // asyncRunner is the library's request runner, and closeAll ends every open client
            // connection.
            asyncRunner.closeAll();
        }
    }

    /**
     * Our temp-file manager seen through the library's interface.
     */
    private static class TempFiles implements fi.iki.elonen.NanoHTTPD.TempFileManager {
        private final TempFileManager manager;

        TempFiles(TempFileManager manager) {
            this.manager = manager;
        }

        @Override
        public void clear() {
            manager.clear();
        }

        @Override
        public fi.iki.elonen.NanoHTTPD.TempFile createTempFile(String filenameHint) throws Exception {
            // The library's name hint is not passed on; the app's manager chooses the name.
            final TempFile file = manager.createTempFile();
            return new fi.iki.elonen.NanoHTTPD.TempFile() {
                @Override
                public void delete() throws Exception {
                    file.delete();
                }

                @Override
                public String getName() {
                    return file.getName();
                }

                @Override
                public OutputStream open() throws Exception {
                    return file.open();
                }
            };
        }
    }

    /**
     * Starts listening on the host and port given to the constructor.
     */
    public void start(ContentResolver contentResolver, MimeTypes mimeTypes) throws IOException {
        server = new Server(contentResolver, mimeTypes);
        // The true flag runs the server on a daemon thread, so it does not keep the process alive.
        server.start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public boolean isAlive() {
        return server != null && server.isAlive();
    }

    /**
     * Closes the open client connections; the server keeps listening.
     */
    public void closeAllConnections() {
        if (server != null) {
            server.closeClients();
        }
    }

    /**
     * Serves the file the path and its "nature_parameter" name: its content for GET, its headers
     * for HEAD; anything else is 404.
     */
    public Response serve(String path, Method method, Map<String, String> header, Map<String, String> parms,
                          Map<String, String> files, ContentResolver contentResolver, MimeTypes mimeTypes) {
        // Only GET and HEAD with a path are served; PUT, POST and the rest fall through to 404.
        if (path != null && (Method.GET.equals(method) || Method.HEAD.equals(method))) {
            // The query's nature parameter goes into the URI along with the path; a request
            // without one passes null.
            IFile file = FileFactory.instance(Utils.buildFromPath(path, parms.get(IFile.NATURE_PARAMETER)), contentResolver);
            // Folders and missing files get 404 here, because this method never calls
            // serveDirectory.
            if (file != null && file.exists() && file.isFile()) {
                return serveFile(header, file, mimeTypes.getMimeType(file.getName()), contentResolver);
            }
        }
        return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Error 404, file not found.");
    }

    /**
     * Serves a file, or the byte range the "range" header asks for ("bytes=start-end"), with an
     * ETag so that unchanged files give 304.
     */
    public Response serveFile(Map<String, String> header, IFile file, String mime, ContentResolver contentResolver) {
        try {
            long length = file.length();
            // Path, modification time and length together: a file rewritten with the same size but
            // a new time gets a new tag. The hex hashCode keeps the tag short.
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + length).hashCode());
            // Header names are looked up in lower case, as the library stores them.
            if (etag.equals(header.get("if-none-match"))) {
                return new Response(Response.Status.NOT_MODIFIED, mime, "");
            }
            long start = 0;
            long end = -1;
            String range = header.get("range");
            // A negative length means the size is unknown, so the range is ignored and the whole
            // stream is sent with 200.
            if (range != null && range.startsWith("bytes=") && length >= 0) {
                range = range.substring("bytes=".length());
                // With no "-", as in "bytes=5", start stays 0 and end -1, so the whole file is
                // sent as one partial range.
                int minus = range.indexOf('-');
                try {
                    // "bytes=100-199" gives start 100 and end 199; "bytes=100-" gives end -1,
                    // which is filled in later.
                    if (minus > 0) {
                        start = Long.parseLong(range.substring(0, minus).trim());
                        String last = range.substring(minus + 1).trim();
                        end = last.isEmpty() ? -1 : Long.parseLong(last);
                    } else if (minus == 0) {
                        // Suffix form: "bytes=-500" on a 2000-byte file gives start 1500, and a
                        // suffix longer than the file starts at 0.
                        start = Math.max(0, length - Long.parseLong(range.substring(1).trim()));
                    }
                } catch (NumberFormatException e) {
                    // A malformed range is dropped and the whole file is served with 200.
                    start = 0;
                    end = -1;
                    range = null;
                }
            } else {
                range = null;
            }

            Response response;
            // For example "bytes=3000-" on a 2000-byte file gives 416, and Content-Range tells the
            // client the real size.
            if (range != null && start >= length) {
                response = new Response(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + length);
            } else {
                InputStream in = file.getInputStream(contentResolver);
                if (in == null) {
                    return new Response(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
                }
                if (range != null) {
                    // An open or too-long end is clamped to the last byte: "bytes=100-" on 2000
                    // bytes serves 100-1999.
                    if (end < 0 || end >= length) end = length - 1;
                    try {
                        skipFully(in, start);
                    } catch (IOException e) {
                        // Closed here because no response will take ownership of the stream.
                        in.close();
                        throw e;
                    }
                    // Both ends are inclusive, so 100-199 is 100 bytes.
                    response = new Response(Response.Status.PARTIAL_CONTENT, mime, in, end - start + 1);
                    response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
                } else {
                    response = new Response(Response.Status.OK, mime, in, length);
                }
            }
            // 416 answers get these headers too, but the 304 above returns before them.
            response.addHeader("Accept-Ranges", "bytes");
            response.addHeader("ETag", etag);
            return response;
        } catch (IOException e) {
            // A failure while getting the length, opening the stream or skipping within it ends as
            // 403.
            return new Response(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
        }
    }

    /**
     * skip may move fewer bytes than asked, or none. When it gives 0 or less, one read of up to
     * 8192 bytes advances instead, and reaching the end of the stream throws.
     */
    private static void skipFully(InputStream in, long count) throws IOException {
        byte[] buffer = null;
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (buffer == null) buffer = new byte[8192];
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) throw new IOException("Range start beyond end of stream");
                skipped = read;
            }
            count -= skipped;
        }
    }

    /**
     * A plain HTML list of the folder's entries, each linked by its path.
     */
    public Response serveDirectory(String path, ContentResolver contentResolver) {
        IFile dir = FileFactory.instance(Utils.buildFromPath(path, null), contentResolver);
        IFile[] children = dir == null ? null : dir.listFiles();
        // Links are built from base so that "/music" and "/music/" both give "/music/a.mp3".
        String base = path.endsWith("/") ? path : path + "/";
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>")
                .append(escape(path)).append("</title></head><body><h1>").append(escape(path)).append("</h1><ul>");
        if (children != null) {
            for (IFile child : children) {
                if (child == null) continue;
                // Only an isDirectory answer equal to true adds the trailing slash.
                String name = child.getName() + (Boolean.TRUE.equals(child.isDirectory()) ? "/" : "");
                html.append("<li><a href=\"").append(escape(base + name)).append("\">").append(escape(name)).append("</a></li>");
            }
        }
        html.append("</ul></body></html>");
        return new Response(Response.Status.OK, MIME_HTML, html.toString());
    }

    private static String escape(String text) {
        // & is replaced first so that the & of the entities added afterwards is not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
