package com.selberen.bestcrypt.share;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's samba (smbd) on 127.0.0.1:445 for the share tests, run as root. When nothing answers
 * on the port, it writes its own smb.conf under a temporary folder, adds one user and starts smbd
 * with it; a server it started earlier is reused. Share "data", a folder under {@link #DIR}, is
 * for the user; share "public", on {@link #GUEST_FOLDER}, lets guests in.
 */
final class SambaServer {

    static final String HOST = "127.0.0.1", SHARE = "data", GUEST_SHARE = "public";
    static final String USER = "bcuser", PASSWORD = "Smb-pass-445";
    static final File DIR = new File(System.getProperty("java.io.tmpdir"), "bestcrypt-samba");
    static final File FOLDER = new File(DIR, SHARE), GUEST_FOLDER = new File(DIR, GUEST_SHARE);
    private static final File CONF = new File(DIR, "smb.conf");

    private SambaServer() {
    }

    /** Starts the server when the port is closed, serves the shares and empties their folders. */
    static synchronized void start() throws Exception {
        for (File folder : new File[]{FOLDER, GUEST_FOLDER}) {
            if (folder.exists()) run(null, "rm", "-rf", folder.getPath());
            if (!folder.mkdirs()) throw new IOException("can't create " + folder);
        }
        for (String sub : new String[]{"private", "lock", "state", "cache", "run"}) new File(DIR, sub).mkdirs();
        writeConf(true);
        if (answers()) {
            run(null, "smbcontrol", "-s", CONF.getPath(), "smbd", "reload-config");
            return;
        }
        if (run(null, "id", USER) != 0) run(null, "useradd", "-M", "-s", "/usr/sbin/nologin", USER);
        run(PASSWORD + "\n" + PASSWORD + "\n", "smbpasswd", "-c", CONF.getPath(), "-s", "-a", USER);
        if (run(null, "smbd", "-D", "-s", CONF.getPath()) != 0) throw new IOException("smbd did not start");
        for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(100);
        if (!answers()) throw new IOException("smbd does not answer on " + HOST + ":445");
    }

    /** Takes the share off the server while it runs; the next {@link #start} serves it again. */
    static synchronized void removeShare() throws Exception {
        writeConf(false);
        run(null, "smbcontrol", "-s", CONF.getPath(), "smbd", "reload-config");
        run(null, "smbcontrol", "-s", CONF.getPath(), "smbd", "close-share", SHARE);
    }

    private static void writeConf(boolean withShare) throws IOException {
        String d = DIR.getPath();
        Files.write(CONF.toPath(), ("[global]\n server role = standalone server\n interfaces = " + HOST
                + "\n bind interfaces only = yes\n smb ports = 445\n disable netbios = yes\n"
                + " private dir = " + d + "/private\n lock directory = " + d + "/lock\n"
                + " state directory = " + d + "/state\n cache directory = " + d + "/cache\n"
                + " pid directory = " + d + "/run\n ncalrpc dir = " + d + "/run/ncalrpc\n"
                + " log file = " + d + "/log.smbd\n passdb backend = tdbsam:" + d + "/private/passdb.tdb\n"
                + " load printers = no\n printcap name = /dev/null\n"
                + " disable spoolss = yes\n map to guest = Bad User\n"
                + "[" + GUEST_SHARE + "]\n path = " + GUEST_FOLDER + "\n read only = no\n guest ok = yes\n force user = root\n"
                + (withShare ? "[" + SHARE + "]\n path = " + FOLDER + "\n read only = no\n valid users = "
                + USER + "\n force user = root\n" : "")).getBytes(StandardCharsets.UTF_8));
    }

    /** Stops the smbd that {@link #start} started, by the id in its pid file. */
    static synchronized void stop() throws Exception {
        File pid = new File(DIR, "run/smbd.pid");
        run(null, "kill", new String(Files.readAllBytes(pid.toPath()), StandardCharsets.US_ASCII).trim());
        for (int i = 0; i < 100 && answers(); i++) Thread.sleep(100);
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, 445), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int run(String input, String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(DIR.getParentFile(), "bestcrypt-samba.out")).start();
        try (OutputStream in = process.getOutputStream()) {
            if (input != null) in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        return process.waitFor();
    }
}
