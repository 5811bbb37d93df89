/*
 * ChatStub: a stand-in for the chat service, its sign-in and web services, written for this
 * project's tests (JDK only). One HTTP proxy-style port: the app's URLs stay as written and the
 * JVM's proxy settings (useAsProxy) send them here; plain http comes with absolute URIs, https as
 * CONNECT, answered with TLS on the same socket (self-signed certificate stubs/stub-keystore.p12;
 * trust stubs/stub-truststore.p12 or stubs/stub-cert.pem; password "chatstub"). The world comes
 * from stubs/world.txt; state is real (sign-ins, sessions, cookies, members, mutes, join requests).
 * Everything the app sends or does becomes one printed event line, kept for tests (events()).
 * Program: java stubs/chatstub/ChatStub.java [port]   (default 8888, run from the project root);
 * then type incoming chat (real numbers): friend FROM text | group GROUP MEMBER text |
 * sess GROUP MEMBER text | join GROUP REQUESTER text | drop NUMBER | quit
 */
package chatstub;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.List;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class ChatStub {
    public static final String KEYSTORE = "stubs/stub-keystore.p12", TRUSTSTORE = "stubs/stub-truststore.p12",
            PASSWORD = "chatstub", WORLD = "stubs/world.txt";
    static final String UTF8 = "UTF-8", NO_SESSION = "{\"retcode\":103,\"errmsg\":\"\"}", OK = "{\"retcode\":0,\"result\":\"ok\"}";

    static class Account { long num; String password, captcha; Set<Long> friends = new HashSet<>(); }
    static class Group {
        long num, gid, code; String name;
        Set<Long> members = new LinkedHashSet<>(), admins = new HashSet<>(), pending = new HashSet<>();
        Map<Long, Long> mutedUntil = new HashMap<>();
    }
    static class SignIn { Account acc; String skey, sig; boolean checked; }
    static class Session { Account acc; String psessionid, vfwebqq, skey; ArrayDeque<String> queue = new ArrayDeque<>(); }

    final Random rnd = new SecureRandom();
    final Map<Long, Account> accounts = new HashMap<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();        // by real group number
    final Map<Long, Long> uinOf = new HashMap<>(), realOf = new HashMap<>();
    final Map<Long, String[]> checks = new HashMap<>();          // account -> {verify code, ptvfsession}
    final Map<String, Object[]> captchas = new HashMap<>();     // verifysession -> {account, code}
    final Map<String, SignIn> signins = new HashMap<>();         // by ptwebqq
    final Map<String, Session> sessions = new LinkedHashMap<>(); // by psessionid
    final Map<String, long[]> sessSigs = new HashMap<>();        // group_sig -> {gid, uin}
    final List<String> events = new ArrayList<>();
    final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
    long nextId = 1_000_000_000L + rnd.nextInt(900_000_000), msgId = 1000;
    ServerSocket server;
    SSLSocketFactory tls;
    volatile boolean stopped;

    // ------------------------------------------------------------------ public API

    /** Starts on the port (0: a free one), loading stubs/world.txt; makes its TLS context at once. */
    public static ChatStub start(int port) throws IOException {
        ChatStub s = new ChatStub();
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            ctx.createSSLEngine();
            s.tls = ctx.getSocketFactory();
        } catch (GeneralSecurityException e) { throw new IOException(e); }
        s.loadWorld();
        s.server = new ServerSocket();
        s.server.setReuseAddress(true);
        s.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(s::acceptLoop);
        return s;
    }

    public int port() { return server.getLocalPort(); }

    /** Routes this JVM's http and https through the stand-in and trusts its certificate. */
    public void useAsProxy() {
        String p = String.valueOf(port());
        for (String k : new String[] { "http", "https" }) { System.setProperty(k + ".proxyHost", "127.0.0.1"); System.setProperty(k + ".proxyPort", p); }
        System.setProperty("javax.net.ssl.trustStore", new File(TRUSTSTORE).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public void stop() {
        stopped = true;
        try { server.close(); } catch (IOException ignored) { }
        synchronized (open) { for (Socket k : open) try { k.close(); } catch (IOException ignored) { } }
        synchronized (this) { notifyAll(); }
    }

    public synchronized void friendMessage(long from, String text) {
        deliver("friend " + from, text, null, o -> o.acc.friends.contains(from), "message", "\"from_uin\":" + uin(from), text);
    }

    public synchronized void groupMessage(long group, long member, String text) {
        Group g = groups.get(group);
        deliver("group " + group + "/" + member, text, g == null ? "no such group" : !g.members.contains(member) ? "not a member"
                : muted(g, member) ? "muted" : null, o -> g.members.contains(o.acc.num) && o.acc.num != member, "group_message",
                g == null ? "" : "\"from_uin\":" + g.gid + ",\"group_code\":" + g.code + ",\"send_uin\":" + uin(member) + ",\"seq\":" + msgId % 10000, text);
    }

    public synchronized void sessionMessage(long group, long member, String text) {
        Group g = groups.get(group);
        deliver("sess " + group + "/" + member, text, g == null || !g.members.contains(member) ? "not a member" : null,
                o -> g.members.contains(o.acc.num) && o.acc.num != member, "sess_message",
                g == null ? "" : "\"from_uin\":" + uin(member) + ",\"id\":" + g.gid + ",\"service_type\":0", text);
    }

    public synchronized void joinRequest(long group, long requester, String text) {
        Group g = groups.get(group);
        String why = g == null ? "no such group" : g.members.contains(requester) ? "already a member" : null;
        if (why == null) g.pending.add(requester);
        deliver("join " + group + "/" + requester, text, why, o -> g.admins.contains(o.acc.num), "sys_g_msg", g == null ? "" : "\"from_uin\":"
                + g.gid + ",\"type\":\"group_request_join\",\"gcode\":" + g.code + ",\"request_uin\":" + uin(requester) + ",\"msg\":\"" + esc(text) + "\"", null);
    }

    /** Ends every session of the account: its next polls answer retcode 103, as after a logout. */
    public synchronized void drop(long account) {
        sessions.values().removeIf(o -> o.acc.num == account);
        log("drop " + account);
    }

    public synchronized List<String> events() { return new ArrayList<>(events); }

    public static void main(String[] args) throws Exception {
        ChatStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
        System.out.println("chatstub on port " + s.port() + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port()
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + s.port() + " -Djavax.net.ssl.trustStore=" + TRUSTSTORE
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] w = (line.trim() + " ").split("\\s+", line.trim().startsWith("friend") ? 3 : 4);
            try {
                if (w[0].equals("friend")) s.friendMessage(Long.parseLong(w[1]), w[2].trim());
                else if (w[0].equals("group")) s.groupMessage(Long.parseLong(w[1]), Long.parseLong(w[2]), w[3].trim());
                else if (w[0].equals("sess")) s.sessionMessage(Long.parseLong(w[1]), Long.parseLong(w[2]), w[3].trim());
                else if (w[0].equals("join")) s.joinRequest(Long.parseLong(w[1]), Long.parseLong(w[2]), w[3].trim());
                else if (w[0].equals("drop")) s.drop(Long.parseLong(w[1]));
                else throw new IllegalArgumentException();
            } catch (RuntimeException e) { System.out.println("? friend FROM text | group GROUP MEMBER text | sess GROUP MEMBER text | join GROUP REQUESTER text | drop NUMBER | quit"); }
        }
        s.stop();
    }

    // ------------------------------------------------------------------ world, ids, events

    void loadWorld() throws IOException {
        for (String line : Files.readAllLines(Paths.get(WORLD), StandardCharsets.UTF_8)) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            long acc = Long.parseLong(w[1]);
            if (w[0].equals("account")) {
                Account a = new Account(); a.num = acc; a.password = w[2]; a.captcha = w.length > 3 ? w[3] : null;
                accounts.put(acc, a);
            } else if (w[0].equals("group")) {
                Group g = groups.get(Long.parseLong(w[2]));
                if (g == null) { g = new Group(); g.num = Long.parseLong(w[2]); g.name = w[3]; g.gid = newId(); g.code = newId(); groups.put(g.num, g); }
                g.members.add(acc); g.admins.add(acc);
                for (int i = 4; i < w.length; i++) g.members.add(Long.parseLong(w[i]));
            } else if (w[0].equals("friend")) {
                for (int i = 2; i < w.length; i++) accounts.get(acc).friends.add(Long.parseLong(w[i]));
            } else throw new IOException(WORLD + ": bad line: " + line);
        }
    }

    long newId() { return nextId += 1 + rnd.nextInt(97); }

    /** The internal id of a real number, made up on first use. */
    long uin(long real) {
        if (!uinOf.containsKey(real)) { long u = newId(); uinOf.put(real, u); realOf.put(u, real); }
        return uinOf.get(real);
    }

    Group byGid(long gid) { for (Group g : groups.values()) if (g.gid == gid) return g; return null; }

    boolean muted(Group g, long m) { return g.mutedUntil.getOrDefault(m, 0L) > System.currentTimeMillis(); }

    /** Queues an incoming event for each session it goes to (unless refused), and records it. */
    void deliver(String what, String text, String why, java.util.function.Predicate<Session> to, String type, String fields, String content) {
        int n = 0;
        if (why == null) for (Session o : sessions.values()) if (to.test(o)) n += queue(o, type, fields, content);
        log("in " + what + (why != null ? " refused: " + why : ": " + text + (n == 0 ? " (no one online)" : "")));
    }

    /** Queues one poll event: the fields, then the text (if any) as the content array, last, as the app's patterns read it. */
    int queue(Session s, String type, String fields, String text) {
        s.queue.add("{\"poll_type\":\"" + type + "\",\"value\":{\"msg_id\":" + ++msgId + ",\"to_uin\":" + uin(s.acc.num) + ",\"msg_id2\":"
                + msgId * 7 + ",\"msg_type\":" + (text == null ? 35 : 9) + ",\"reply_ip\":176498075,\"time\":" + System.currentTimeMillis() / 1000
                + "," + fields + (text == null ? "" : ",\"content\":[[\"font\",{\"size\":10,\"color\":\"000000\",\"style\":[0,0,0],"
                + "\"name\":\"宋体\"}],\"" + esc(text) + "\"]") + "}}");
        notifyAll();
        return 1;
    }

    /** Event text: line breaks as \n, and what the app's patterns split on as \\uXXXX (which it decodes). */
    static String esc(String t) {
        StringBuilder b = new StringBuilder();
        for (char c : t.toCharArray())
            if (c == '\n' || c == '\r') b.append(c == '\n' ? "\\n" : "\\r");
            else if (c < 32 || "\"\\{}[]".indexOf(c) >= 0) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        return b.toString();
    }

    /** Records and prints one event (line breaks shown as \r \n, so each event is one line). */
    synchronized void log(String e) {
        e = e.replace("\r", "\\r").replace("\n", "\\n");
        events.add(e);
        System.out.println("[chatstub] " + e);
        notifyAll();
    }

    String rand(int n, String chars) { StringBuilder b = new StringBuilder(); while (b.length() < n) b.append(chars.charAt(rnd.nextInt(chars.length()))); return b.toString(); }
    String hex(int n) { return rand(n, "0123456789abcdef"); }
    String letters(int n) { return rand(n, "ABCDEFGHIJKLMNOPQRSTUVWXYZ"); }

    static String sha256(String s) throws GeneralSecurityException {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** The bkn the group pages expect for a skey. */
    static int gtk(String skey) {
        int h = 5381;
        for (char c : skey.toCharArray()) h += (h << 5) + c;
        return h & 0x7fffffff;
    }

    static long lng(Object o) { try { return Long.parseLong(String.valueOf(o).trim()); } catch (NumberFormatException e) { return 0; } }

    // ------------------------------------------------------------------ HTTP

    static void daemon(Runnable r) { Thread t = new Thread(r, "chatstub"); t.setDaemon(true); t.start(); }

    void acceptLoop() {
        while (!stopped)
            try { Socket k = server.accept(); open.add(k); daemon(() -> connection(k)); }
            catch (IOException e) { if (!stopped) e.printStackTrace(); }
    }

    /** One request per connection; a CONNECT is answered, then TLS runs on the same socket. */
    void connection(Socket k) {
        try (k) {
            k.setSoTimeout(60_000);
            List<String> head = readHead(k.getInputStream());
            if (head.isEmpty()) return;
            String[] rl = requestLine(head.get(0));
            if (!rl[0].equals("CONNECT")) { exchange(head, k.getInputStream(), k.getOutputStream(), ""); return; }
            // An HTTP proxy normally answers CONNECT by opening a tunnel to the named host and
            // relaying bytes. This class does not: it answers 200 itself and then ends TLS on the
            // same client socket, using its own certificate from stubs/stub-keystore.p12. The
            // client therefore reaches no real host, and its handshake fails unless it trusts
            // stubs/stub-truststore.p12 or stubs/stub-cert.pem.
            k.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF8));
            String host = rl[1].replaceAll(":\\d+$", "");
            try (SSLSocket t = (SSLSocket) tls.createSocket(k, host, k.getPort(), true)) {
                t.setUseClientMode(false);
                head = readHead(t.getInputStream());
                if (!head.isEmpty()) exchange(head, t.getInputStream(), t.getOutputStream(), "https://" + host);
            }
        } catch (IOException e) {
            if (!stopped) System.out.println("[chatstub] connection: " + e);
        } finally { open.remove(k); }
    }

    /** Request line and header lines, up to the blank line. */
    static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; )
            if (c == '\r') continue;
            else if (c != '\n') line.write(c);
            else if (line.size() == 0) break;
            else { lines.add(line.toString(UTF8)); line.reset(); }
        return lines;
    }

    /** {method, target}; a target with blanks in it is kept whole. */
    static String[] requestLine(String l) {
        int a = l.indexOf(' '), b = l.lastIndexOf(' ');
        return new String[] { l.substring(0, a), b > a ? l.substring(a + 1, b) : l.substring(a + 1) };
    }

    void exchange(List<String> head, InputStream in, OutputStream out, String origin) throws IOException {
        String target = requestLine(head.get(0))[1];
        Map<String, String> h = new HashMap<>(), ck = new HashMap<>(), p = new LinkedHashMap<>();
        for (String l : head.subList(1, head.size()))
            if (l.indexOf(':') > 0) h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(Locale.ROOT), l.substring(l.indexOf(':') + 1).trim());
        // Only a body sized by Content-Length is read, and a request without that header is taken
        // as having an empty body. An HTTP/1.1 server must also accept chunked bodies; here any
        // form fields sent that way are lost.
        byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
        String url = target.startsWith("/") ? (origin.isEmpty() ? "http://" + h.get("host") : origin) + target : target;
        for (String c : h.getOrDefault("cookie", "").split(";"))
            if (c.indexOf('=') > 0) ck.put(c.substring(0, c.indexOf('=')).trim(), c.substring(c.indexOf('=') + 1).trim());
        if (url.indexOf('?') >= 0) form(url.substring(url.indexOf('?') + 1), p);
        form(new String(body, UTF8), p);
        String path = url.replaceFirst("^\\w+://[^/]*", "").replaceFirst("\\?.*", "");
        List<String> set = new ArrayList<>();
        Object r;
        try { r = handle(path.substring(path.lastIndexOf('/') + 1), p, ck, set); }
        catch (Exception e) { e.printStackTrace(); r = null; }
        if (r == null) log("unknown " + head.get(0));
        byte[] b = r instanceof byte[] ? (byte[]) r : String.valueOf(r == null ? "not found" : r).getBytes(UTF8);
        StringBuilder resp = new StringBuilder("HTTP/1.1 " + (r == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: "
                + (r instanceof byte[] ? "image/png" : "text/plain; charset=utf-8") + "\r\nContent-Length: " + b.length + "\r\n");
        for (String c : set) resp.append("Set-Cookie: ").append(c).append("; Path=/\r\n");
        // Every answer closes the connection, and connection() serves a single request per socket.
        // An HTTP/1.1 server would keep the connection alive by default, so a client that reuses
        // the socket gets no second answer here.
        out.write(resp.append("Connection: close\r\nProxy-Connection: close\r\n\r\n").toString().getBytes(UTF8));
        out.write(b);
        out.flush();
    }

    static void form(String s, Map<String, String> p) {
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e <= 0) continue;
            String v = kv.substring(e + 1);
            try { v = URLDecoder.decode(v, UTF8); } catch (Exception ignored) { }
            p.put(kv.substring(0, e), v);
        }
    }

    // ------------------------------------------------------------------ the services

    /** The answer to one request (a String, or PNG bytes), or null for an unknown one. */
    synchronized Object handle(String name, Map<String, String> p, Map<String, String> ck, List<String> set) throws Exception {
        String r = p.get("r"), psid = field(r, "psessionid") != null ? field(r, "psessionid") : p.get("psessionid");
        Session s = psid == null ? null : sessions.get(psid);
        long u = lng(p.getOrDefault("uin", p.get("u")));
        Account a = accounts.get(u);
        switch (name) {
            case "check": { // sign-in step 1: is a captcha needed; verify code, salt, verify session
                StringBuilder salt = new StringBuilder();
                for (int i = 56; i >= 0; i -= 8) salt.append(String.format("\\x%02x", u >> i & 255));
                set.add("chkuin=" + u);
                if (a != null && a.captcha != null) {
                    log("check " + u + ": captcha needed");
                    return "ptui_checkVC('1','" + letters(8) + "','" + salt + "','','0');";
                }
                String vc = "!" + letters(3), vs = hex(32);
                checks.put(u, new String[] { vc, vs });
                set.add("ptvfsession=" + vs);
                log("check " + u + ": no captcha, verify code " + vc);
                return "ptui_checkVC('0','" + vc + "','" + salt + "','" + vs + "','0');";
            }
            case "getimage": {
                String code = a != null && a.captcha != null ? a.captcha : letters(4), vs = hex(32);
                captchas.put(vs, new Object[] { u, code });
                set.add("verifysession=" + vs);
                log("captcha " + u + ": " + code);
                return png(code);
            }
            case "login": { // p must be sha256hex(password + number + VERIFYCODE)
                String vc = p.getOrDefault("verifycode", ""), vs = p.getOrDefault("pt_verifysession_v1", ""), why = null;
                if (a == null) why = "no such account";
                else if (a.captcha != null) {
                    Object[] c = captchas.remove(ck.getOrDefault("verifysession", ""));
                    if (c == null) c = captchas.remove(vs);
                    if (c == null || (long) c[0] != u || !vc.equalsIgnoreCase((String) c[1])) why = "wrong captcha";
                } else {
                    String[] c = checks.remove(u);
                    if (c == null || !vc.equals(c[0]) || !vs.equals(c[1])) why = "wrong captcha";
                }
                if (why == null && !sha256(a.password + u + vc.toUpperCase()).equals(p.get("p"))) why = "wrong password";
                if (why != null) {
                    log("login refused " + u + ": " + why);
                    return why.equals("wrong captcha") ? "ptuiCB('4','0','','0','您输入的验证码不正确，请重新输入。', '');"
                            : "ptuiCB('3','0','','0','您输入的帐号或密码不正确，请重新输入。', '');";
                }
                SignIn si = new SignIn();
                String ptwebqq = hex(64);
                si.acc = a; si.skey = "@" + letters(9); si.sig = hex(40);
                signins.put(ptwebqq, si);
                set.add("ptwebqq=" + ptwebqq); set.add("skey=" + si.skey); set.add("uin=o0" + u);
                log("login ok " + u);
                return "ptuiCB('0','0','http://ptlogin4.web2.qq.com/check_sig?pttype=1&uin=" + u + "&service=login&nodirect=0&ptsigx="
                        + si.sig + "&s_url=http%3A%2F%2Fweb2.qq.com%2Floginproxy.html&f_url=&ptlang=2052&ptredirect=100&aid=501004106"
                        + "&daid=164','0','登录成功！', '" + u + "');";
            }
            case "check_sig":
                for (SignIn si : signins.values())
                    if (si.sig.equals(p.get("ptsigx"))) {
                        si.checked = true;
                        set.add("p_uin=o0" + si.acc.num);
                        log("check_sig " + si.acc.num);
                        return "<html>ok</html>";
                    }
                log("check_sig refused");
                return "<html>sig expired</html>";
            case "login2": { // the chat session: needs the signed-in ptwebqq and its skey cookie
                SignIn si = signins.get(field(r, "ptwebqq"));
                if (si == null || !si.checked || !si.skey.equals(ck.get("skey"))) { log("online refused"); return NO_SESSION; }
                sessions.values().removeIf(o -> o.acc == si.acc);
                Session n = new Session();
                n.acc = si.acc; n.psessionid = hex(48); n.vfwebqq = hex(64); n.skey = si.skey;
                sessions.put(n.psessionid, n);
                set.add("webqq_session=" + hex(16));
                log("online " + si.acc.num);
                return "{\"retcode\":0,\"result\":{\"uin\":" + uin(si.acc.num) + ",\"cip\":1234,\"index\":1075,\"port\":40001,\"status\":\"online\","
                        + "\"vfwebqq\":\"" + n.vfwebqq + "\",\"psessionid\":\"" + n.psessionid + "\",\"user_state\":0,\"f\":0}}";
            }
            case "get_group_name_list_mask2": case "get_friend_uin2": {
                String vf = p.containsKey("vfwebqq") ? p.get("vfwebqq") : field(r, "vfwebqq");
                s = null;
                for (Session o : sessions.values()) if (o.vfwebqq.equals(vf)) s = o;
                if (s == null) return NO_SESSION;
                if (name.equals("get_friend_uin2")) { // type 4: group code -> group number; type 1: uin -> number
                    long t = lng(p.get("tuin"));
                    boolean grp = "4".equals(p.get("type"));
                    Long real = grp ? null : realOf.get(t);
                    for (Group g : groups.values()) if (grp && g.code == t) real = g.num;
                    log("lookup " + (grp ? "group " : "uin ") + real);
                    return real == null ? "{\"retcode\":100101,\"errmsg\":\"\"}" : "{\"retcode\":0,\"result\":{\"uiuin\":\"\",\"account\":" + real + ",\"uin\":" + t + "}}";
                }
                StringJoiner j = new StringJoiner(",");
                for (Group g : groups.values())
                    if (g.members.contains(s.acc.num)) j.add("{\"flag\":17825793,\"name\":\"" + g.name + "\",\"gid\":" + g.gid + ",\"code\":" + g.code + "}");
                log("group list " + s.acc.num);
                return "{\"retcode\":0,\"result\":{\"gmasklist\":[],\"gnamelist\":[" + j + "],\"gmarklist\":[]}}";
            }
            case "poll2": { // long poll: up to 3 s for events, else 102
                long end = System.currentTimeMillis() + (s == null ? 1000 : 3000);
                while ((s == null || s.queue.isEmpty() && sessions.get(psid) == s) && !stopped && System.currentTimeMillis() < end)
                    wait(Math.max(1, end - System.currentTimeMillis()));
                if (s == null) return NO_SESSION;
                if (s.queue.isEmpty()) return "{\"retcode\":102,\"errmsg\":\"\"}";
                StringJoiner j = new StringJoiner(",");
                for (int i = 0; i < 20 && !s.queue.isEmpty(); i++) j.add(s.queue.poll());
                return "{\"retcode\":0,\"result\":[" + j + "]}";
            }
            case "send_buddy_msg2": case "send_qun_msg2": case "send_sess_msg2": {
                if (s == null) return NO_SESSION;
                String what = null;
                if (name.equals("send_qun_msg2")) {
                    Group g = byGid(lng(field(r, "group_uin")));
                    if (g != null && g.members.contains(s.acc.num)) what = "group " + g.num;
                } else if (name.equals("send_buddy_msg2")) {
                    Long real = realOf.get(lng(field(r, "to")));
                    if (real != null && s.acc.friends.contains(real)) what = "friend " + real;
                } else {
                    long[] sig = sessSigs.get(field(r, "group_sig"));
                    if (sig != null && sig[1] == lng(field(r, "to"))) what = "sess " + byGid(sig[0]).num + "/" + realOf.get(sig[1]);
                }
                log((what == null ? "send refused " + name + " " + (name.contains("qun") ? field(r, "group_uin") : field(r, "to")) : "send " + what) + ": " + text(field(r, "content")));
                return what == null ? "{\"retcode\":108,\"errmsg\":\"\"}" : OK;
            }
            case "get_c2cmsg_sig2": {
                if (s == null) return NO_SESSION;
                Group g = byGid(lng(p.get("id")));
                Long real = realOf.get(lng(p.get("to_uin")));
                if (g == null || real == null || !g.members.contains(real)) return "{\"retcode\":121,\"errmsg\":\"\"}";
                String sig = hex(32);
                sessSigs.put(sig, new long[] { g.gid, lng(p.get("to_uin")) });
                log("sess sign " + g.num + "/" + real);
                return "{\"retcode\":0,\"result\":{\"type\":0,\"value\":\"" + sig + "\",\"flags\":{\"text\":1,\"pic\":1,\"file\":1}}}";
            }
            case "op_group_join_req": { // op_type 2 approves, 3 refuses with msg
                if (s == null) return NO_SESSION;
                Group g = byGid(lng(p.get("group_uin")));
                Long req = realOf.get(lng(p.get("req_uin")));
                if (g == null || req == null || !g.admins.contains(s.acc.num) || !g.pending.remove(req)) {
                    log("join op refused " + p.get("group_uin") + "/" + p.get("req_uin") + ": no such request");
                    return "{\"retcode\":100001,\"errmsg\":\"\"}";
                }
                if ("2".equals(p.get("op_type"))) { g.members.add(req); log("join approve " + g.num + "/" + req); }
                else log("join refuse " + g.num + "/" + req + ": " + p.getOrDefault("msg", ""));
                return OK;
            }
            case "logout2":
                if (s == null) return NO_SESSION;
                sessions.remove(psid);
                log("logout " + s.acc.num);
                notifyAll();
                return OK;
            case "set_group_shutup": case "delete_group_member": { // real numbers; bkn from the skey cookie
                s = null;
                for (Session o : sessions.values()) if (o.skey.equals(ck.get("skey"))) s = o;
                Group g = groups.get(lng(p.get("gc")));
                String why = s == null ? "not signed in" : gtk(s.skey) != lng(p.get("bkn")) ? "bad bkn"
                        : g == null || !g.admins.contains(s.acc.num) ? "not the group's admin" : null;
                boolean kick = name.startsWith("delete");
                List<long[]> list = new ArrayList<>();
                Matcher sl = Pattern.compile("\"uin\":(\\d+),\"t\":(\\d+)").matcher(p.getOrDefault("shutup_list", ""));
                if (kick) for (String m : p.getOrDefault("ul", "").split("\\|")) list.add(new long[] { lng(m), 0 });
                else while (sl.find()) list.add(new long[] { lng(sl.group(1)), lng(sl.group(2)) });
                for (long[] m : list) {
                    String what = (kick ? "kick " : "mute ") + p.get("gc") + "/" + m[0];
                    if (why != null || !g.members.contains(m[0])) log(what + " refused: " + (why != null ? why : "not a member"));
                    else if (kick) { g.members.remove(m[0]); g.mutedUntil.remove(m[0]); log(what); }
                    else if (m[1] <= 0) { g.mutedUntil.remove(m[0]); log("unmute " + g.num + "/" + m[0]); }
                    else { g.mutedUntil.put(m[0], System.currentTimeMillis() + m[1] * 1000); log(what + " " + m[1]); }
                }
                return why == null ? "{\"ec\":0}" : "{\"ec\":1,\"em\":\"" + why + "\"}";
            }
            case "indexabc.php": {
                String q = p.getOrDefault("msg", "");
                log("web answer: " + q);
                return "{\"result\":0,\"content\":\"网络回答：" + q.replaceAll("[\"\\\\\\r\\n]", " ") + "\"}";
            }
            case "robot2.php":
                log("exit ping " + p.getOrDefault("qqnum", ""));
                return "ok";
            default:
                return null;
        }
    }

    static final String STR = "\"((?:[^\"\\\\]|\\\\.)*)\"";

    /** A field of a flat JSON text: a string value unescaped, else the bare value (null for null or no field). */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\\s*(?:" + STR + "|([^,}\\]]*))").matcher(json == null ? "" : json);
        return !m.find() ? null : m.group(1) != null ? unesc(m.group(1)) : m.group(2).trim().equals("null") ? null : m.group(2).trim();
    }

    static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                else c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
            }
            b.append(c);
        }
        return b.toString();
    }

    /** A sent message's text: content is a JSON array of texts, ["face",N] and ["font",{...}]. */
    static String text(String content) {
        StringBuilder b = new StringBuilder();
        Matcher m = Pattern.compile("\\[\"font\",\\{.*?}]|\\[\"face\",(\\d+)]|" + STR).matcher(content == null ? "" : content);
        while (m.find()) if (m.group(1) != null) b.append("[face ").append(m.group(1)).append(']'); else if (m.group(2) != null) b.append(unesc(m.group(2)));
        return b.toString();
    }

    static byte[] png(String code) throws IOException {
        BufferedImage im = new BufferedImage(130, 53, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 130, 53);
        g.setColor(new Color(30, 60, 160));
        try { g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32)); g.drawString(code, 14, 39); } catch (Throwable noFonts) { g.drawRect(4, 4, 121, 44); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }
}
