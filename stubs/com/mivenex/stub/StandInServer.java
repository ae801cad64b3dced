/*
 * A stand-in for the app's back end (its command server), which can't be had. Plain Java on
 * 127.0.0.1: one JSON line in, one JSON line out, as ConnTcp speaks. Each transaction code the app
 * sends is answered from what the request carries and what this server holds: the update check
 * (880001) against the versions it holds, firmware progress that grows with each query, BLE
 * upgrade command lists, push registrations and BLE syncs it stores, and BLE commands it keeps for
 * a device while the device is offline.
 */
package com.mivenex.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    /** What this back end holds: the newest app version, config update and language update. */
    static final String APP_VER = "1.0.1", CFG_VER = "2", LANG_VER = "2";

    static StandInServer gsRunning;
    final ServerSocket _ss;
    final Map<String, Integer> _progress = new HashMap<>();
    final Map<String, String> _tokens = new HashMap<>();
    final Map<String, Integer> _synced = new HashMap<>();
    final Map<String, List<Object>> _offline = new HashMap<>();

    StandInServer(ServerSocket ss) {
        _ss = ss;
    }

    /**
     * Listens on 127.0.0.1:port. Returns the running server when there is one; when another copy
     * of this class (another class loader of this JVM) holds the port, that one answers.
     */
    public static synchronized StandInServer start(int port) {
        if (gsRunning != null) return gsRunning;
        try {
            final StandInServer srv = new StandInServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
            Thread t = new Thread(srv::accept, "stand-in server");
            t.setDaemon(true);
            t.start();
            return gsRunning = srv;
        } catch (BindException e) {
            return new StandInServer(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        try {
            if (_ss != null) _ss.close();
        } catch (IOException e) {
            // closing anyway
        }
        synchronized (StandInServer.class) {
            if (gsRunning == this) gsRunning = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 3050);
        System.out.println("stand-in server on 127.0.0.1:" + gsRunning._ss.getLocalPort());
        Thread.currentThread().join();
    }

    void accept() {
        while (!_ss.isClosed()) {
            try {
                final Socket s = _ss.accept();
                new Thread(() -> serve(s)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = sock.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                String base = "http://" + sock.getLocalAddress().getHostAddress() + ":" + sock.getLocalPort();
                out.write((write(answer(asMap(new Json(line).value()), base)) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    /** The answer to one request: {sys_head:{code, ret_code, status, ret_msg}, body, notify, app}. */
    synchronized Map<String, Object> answer(Map<String, Object> req, String base) {
        Map<String, Object> head = asMap(req.get("sys_head")), body = asMap(req.get("body"));
        String code = str(head, "code");
        String tid = str(body, "tid").isEmpty() ? str(head, "tid") : str(body, "tid");
        Map<String, Object> rsp = new LinkedHashMap<>(), out = new LinkedHashMap<>();
        rsp.put("sys_head", map("code", code, "ret_code", "000000", "status", "S", "ret_msg", ""));
        rsp.put("body", out);
        String err = null;
        switch (code) {
            case "880001": // update check
                Map<String, Object> notify = new LinkedHashMap<>();
                String dist = str(head, "dist"), lang = str(head, "lang");
                if (newer(APP_VER, str(head, "appver")))
                    notify.put("updapp", map("update", "1", "ver", APP_VER, "upd_force", "D",
                            "uri", base + "/" + dist + "/app-" + APP_VER + ".apk", "pageuri", base + "/" + dist + "/"));
                if (newer(CFG_VER, str(head, "cfgver")))
                    notify.put("updappcfg", map("update", "1", "ver", CFG_VER, "file", dist + "/xml/app.xml",
                            "cfg", map("application", map("server", map("timeout", "8000")))));
                if (newer(LANG_VER, str(head, "langver")))
                    notify.put("updapplang", map("update", "1", "ver", LANG_VER, "file", "lang/cmd_" + lang + ".lang",
                            "cfg", map("lang", map("usr", map("update", map("message", String.format(lang.equals("cn")
                                    ? "新版本 %s 已可安装，现在更新吗？" : "Version %s is ready to install. Update now?", APP_VER)))))));
                if (!notify.isEmpty()) rsp.put("notify", notify);
                break;
            case "880004": // firmware progress: start
                _progress.put(tid, 0);
                out.put("process", "0");
                break;
            case "880005": // firmware progress: query, 25 more each time
                Integer p = _progress.get(tid);
                if (p == null) {
                    err = "EC0161 no firmware upgrade started for this device";
                    break;
                }
                _progress.put(tid, p = Math.min(100, p + 25));
                out.put("process", "" + p);
                break;
            case "880003": // BLE upgrade: 4-char address + 32-char value per command
                List<String> cmds = new ArrayList<>();
                for (int i = 1; i <= 4; i++)
                    cmds.add(String.format("%04X", i) + md5(tid + ":" + str(body, "ver") + ":" + i));
                out.put("context", String.join(",", cmds));
                break;
            case "880006": // push registration
                if (str(body, "token").isEmpty()) {
                    err = "EC0201 no push token";
                    break;
                }
                _tokens.put(str(head, "uid") + "/" + tid, str(body, "token"));
                out.put("registered", "" + _tokens.size());
                break;
            case "880007": // BLE sync: what the device answered
                int n = asMap(body.get("rsp")).size() + asMap(body.get("st")).size();
                _synced.merge(tid, n, Integer::sum);
                out.put("synced", "" + n);
                out.put("total", "" + _synced.get(tid));
                break;
            case "880008": // the device's offline commands, handed over once
                Map<String, Object> list = new LinkedHashMap<>();
                for (Object c : _offline.getOrDefault(tid, new ArrayList<>()))
                    list.put(String.format("%04d", list.size()), c);
                _offline.remove(tid);
                out.put("cmds", list);
                break;
            case "880009": // a command for a device, kept until its phone asks (sent by other clients)
                _offline.computeIfAbsent(tid, k -> new ArrayList<>()).add(map("trcd", str(body, "trcd"), "keys", asMap(body.get("keys"))));
                out.put("pending", "" + _offline.get(tid).size());
                break;
            default:
                if (code.startsWith("303")) { // a device command the phone carried out over BLE
                    out.putAll(body);
                    break;
                }
                err = "EC0100 unknown transaction code " + code;
        }
        if (err != null) {
            Map<String, Object> h = asMap(rsp.get("sys_head"));
            h.put("ret_code", err.substring(0, 6));
            h.put("status", "F");
            h.put("ret_msg", err.substring(7));
        }
        if (!tid.isEmpty() && _offline.containsKey(tid)) { // tell the phone the device has commands waiting
            out.put("tid", tid);
            rsp.put("app", map("blecmd", map("enable", "1", "tid", tid)));
        }
        return rsp;
    }

    /** Whether dotted version a is above b ("" is below everything). */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? Integer.parseInt(x[i]) : 0, v = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : -1;
            if (u != v) return u > v;
        }
        return false;
    }

    static String md5(String s) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null || v instanceof Map ? "" : v.toString();
    }

    static String write(Object o) {
        if (o instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                b.append(b.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
            return b.append('}').toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
        return b.append('"').toString();
    }

    /** A small JSON reader of what the app writes: objects become maps, anything else a string. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                while (s.charAt(i) != '}') {
                    String key = text();
                    skip();
                    i++; // ':'
                    m.put(key, value());
                    skip();
                    if (s.charAt(i) == ',') i++;
                    skip();
                }
                i++;
                return m;
            }
            if (c == '"') return text();
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            return s.substring(start, i);
        }

        String text() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
