/*
 * Stand-in for the app's HTTP servers (the *.example hosts): the
 * update check and its download, the hot voice-group list, chat pictures, portraits, and the
 * feedback, login, sign and crash reports. One server on 127.0.0.1; the device points the JVM's
 * http.proxyHost/http.proxyPort at it, so it gets each request with its absolute URL and routes
 * by host and path. The https URLs (the sign report, the feedback) come through
 * https.proxyHost/Port as a CONNECT tunnel, answered with a certificate made here that the device
 * trusts. Uploads are kept in memory and served back; reports are recorded and printed by records().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class WebServer implements HttpHandler {

    private static WebServer sInstance;

    /** Folder of the update file and of the file it offers for download. */
    private final File mDir = new File(System.getProperty("standin.dir", "stubs"));
    private final HttpServer mServer;
    /** Chat pictures by md5. */
    private final Map<String, byte[]> mPictures = new ConcurrentHashMap<String, byte[]>();
    /** Portraits: "uid <n>" for users, "sid <n>" for voice groups. */
    private final Map<String, byte[]> mPortraits = new ConcurrentHashMap<String, byte[]>();
    private final List<String> mRecords = new ArrayList<String>();
    /** Fields of the update answer set over the file's (as the real server's answer changes). */
    private final Map<String, Object> mUpdate = new ConcurrentHashMap<String, Object>();

    /** The https hosts the app names (the sign report, the feedback): the tunnel's certificate is made for them. */
    private static final String[] TLS_HOSTS = {"feed-api.example", "dev.example"};
    private static final char[] PASS = "standin".toCharArray();
    private final ServerSocket mTunnel;
    private final KeyStore mKeys;
    private final SSLContext mTls;

    private WebServer() throws Exception {
        final ExecutorService pool = Executors.newCachedThreadPool();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.setExecutor(pool);
        mServer.start();

        mKeys = keys();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(mKeys, PASS);
        mTls = SSLContext.getInstance("TLS");
        mTls.init(kmf.getKeyManagers(), null, null);
        mTunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread("https stand-in") {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = mTunnel.accept();
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                tunnel(socket);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    public static synchronized WebServer start() throws Exception {
        if (sInstance == null) {
            sInstance = new WebServer();
        }
        return sInstance;
    }

    /** A chat picture that another account uploaded (Server's "picture" command). */
    void putPicture(String md5, byte[] picture) {
        mPictures.put(md5, picture);
        record("chat picture " + md5 + " (" + picture.length + " bytes)");
    }

    /** Sets a field of the update answer over update.json's (a number or a JSON list where it is one); no value: the file's again. */
    public void update(String key, String value) throws Exception {
        if (value == null) {
            mUpdate.remove(key);
        } else {
            mUpdate.put(key, value.matches("-?\\d+") ? Integer.valueOf(value) : value.startsWith("[") ? new JSONArray(value) : value);
        }
    }

    /** The update answer: update.json with the fields set by update(). */
    private JSONObject updateAnswer() throws Exception {
        JSONObject jo = new JSONObject(new String(Files.readAllBytes(new File(mDir, "update.json").toPath()), "UTF-8"));
        for (Map.Entry<String, Object> e : mUpdate.entrySet()) {
            jo.put(e.getKey(), e.getValue());
        }
        return jo;
    }

    /** A portrait that another account uploaded (Server's "portrait" and "vgportrait" commands): "uid <n>" or "sid <n>". */
    void putPortrait(String key, byte[] portrait) {
        mPortraits.put(key, portrait);
        record("portrait of " + key + " (" + portrait.length + " bytes)");
    }

    /** The port for http.proxyPort. */
    public int port() {
        return mServer.getAddress().getPort();
    }

    /** The port for https.proxyPort: it takes CONNECT and answers inside the tunnel with its own certificate. */
    public int tlsPort() {
        return mTunnel.getLocalPort();
    }

    /** Sockets that trust this stand-in's certificate, as a phone trusts a certificate its user installed. */
    public SSLSocketFactory trusting() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("standin", mKeys.getCertificate("standin"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** A key and a self-signed certificate for TLS_HOSTS, made by the JDK's keytool. */
    private static KeyStore keys() throws Exception {
        File file = File.createTempFile("standin", ".p12");
        file.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + TLS_HOSTS[0], "-ext", "SAN=dns:" + String.join(",dns:", TLS_HOSTS), "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
        readAll(p.getInputStream());
        p.waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        ks.load(in, PASS);
        in.close();
        file.delete();
        return ks;
    }

    /** An https request through the proxy: CONNECT, then one request inside TLS. */
    private void tunnel(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String[] connect = line(in).split(" ");
            while (!line(in).isEmpty()) {
                // the CONNECT's headers
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
            String host = connect[1].replaceFirst(":\\d+$", "");
            SSLSocket tls = (SSLSocket) mTls.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
            tls.setUseClientMode(false);
            InputStream tin = tls.getInputStream();
            String[] request = line(tin).split(" ");
            int length = 0;
            for (String h = line(tin); !h.isEmpty(); h = line(tin)) {
                if (h.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(h.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            new DataInputStream(tin).readFully(body);
            URI uri = new URI(request[1]);
            Reply r = answer(request[0], host + uri.getPath(), uri.getRawQuery(), body);
            OutputStream out = tls.getOutputStream();
            out.write(("HTTP/1.1 " + r.code + " \r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
            out.write(r.body);
            out.flush();
            tls.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** What was uploaded or reported so far, one line each. */
    public String records() {
        StringBuilder sb = new StringBuilder();
        synchronized (mRecords) {
            for (String r : mRecords) {
                sb.append(r).append('\n');
            }
        }
        return sb.length() == 0 ? "(nothing recorded)\n" : sb.toString();
    }

    private void record(String line) {
        synchronized (mRecords) {
            mRecords.add(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + line);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            URI uri = ex.getRequestURI();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = uri.getHost();
            }
            r = answer(ex.getRequestMethod(), host.replaceFirst(":\\d+$", "") + uri.getPath(), uri.getRawQuery(),
                    readAll(ex.getRequestBody()));
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain", e.toString().getBytes("UTF-8"));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        OutputStream os = ex.getResponseBody();
        os.write(r.body);
        os.close();
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply ok(String type, byte[] body) {
        return new Reply(200, type, body);
    }

    private static Reply ok() throws IOException {
        return ok("text/plain", "ok".getBytes("UTF-8"));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", new byte[0]);
    }

    private Reply answer(String method, String where, String query, byte[] body) throws Exception {
        Map<String, String> q = params(query);
        if ("POST".equals(method)) {
            q.putAll(params(new String(body, "UTF-8")));
        }
        if (where.equals("update.voicechat.example/download/version.json")) {
            return ok("application/json", updateAnswer().toString().getBytes("UTF-8"));
        } else if (where.startsWith("update.voicechat.example/")) {
            // the download the update file offers under "url" or "testUrl": its "file"
            JSONObject jo = updateAnswer();
            String url = "http://" + where;
            File file = jo.has("file") ? new File(mDir, jo.getString("file")) : null;
            if (file != null && file.isFile() && (url.equals(jo.optString("url")) || url.equals(jo.optString("testUrl")))) {
                record("download " + url + " (" + file.length() + " bytes)");
                return ok("application/octet-stream", Files.readAllBytes(file.toPath()));
            }
            record("download " + url + ": not offered, 404");
            return notFound();
        } else if (where.equals("stats.example/data/TxtBook/group_ranking.php")) {
            return ok("application/json", ranking().getBytes("UTF-8"));
        } else if (where.equals("api2.voicehub.example/user/querychatimg.php")) {
            String stored = mPictures.containsKey(q.get("md5")) ? "1" : "0";
            return ok("text/xml", ("<result><retcode>200</retcode><data>" + stored + "</data></result>").getBytes("UTF-8"));
        } else if (where.equals("api2.voicehub.example/user/uploadchatimg.php") && "PUT".equals(method)) {
            mPictures.put(q.get("md5"), body);
            record("chat picture " + q.get("md5") + " from uid " + q.get("uid") + " (" + body.length + " bytes)");
            return ok();
        } else if (where.startsWith("upload2.voicehub.example/images/")) {
            byte[] picture = mPictures.get(where.substring(where.lastIndexOf('/') + 1));
            return picture == null ? notFound() : ok("image/jpeg", picture);
        } else if (where.equals("api2.voicehub.example/user/uploadimg.php") && "PUT".equals(method)) {
            String sid = q.get("sid");
            String key = sid == null || "null".equals(sid) ? "uid " + q.get("uid") : "sid " + sid;
            mPortraits.put(key, body);
            record("portrait of " + key + " (" + body.length + " bytes)");
            return ok();
        } else if (where.equals("api2.app-service.example/user/getimg.php")) {
            return portrait("uid " + q.get("uid"));
        } else if (where.equals("api2.voicechat.example/server/getimg.php")) {
            return portrait("sid " + q.get("sid"));
        } else if (where.equals("upload.voicehub.example/actstate.php")) {
            record("login report param=" + q.get("param"));
            return ok();
        } else if (where.equals("feed-api.example/feed/im_feed.php")) {
            record("sign report uid=" + q.get("uid") + " msg=" + q.get("msg"));
            return ok();
        } else if (where.equals("dev.example/logs/user_feedback/post.php")) {
            record("feedback " + q.get("fileName") + ":\n" + text(q.get("content")));
            return ok();
        } else if (where.equals("dev.voicehub.example/logs/post.php")) {
            record("crash report " + q.get("fileName") + ":\n" + text(q.get("content")));
            return ok();
        }
        record(method + " " + where + ": unknown, 404");
        return notFound();
    }

    /** The voice groups of the server stand-in with their online counts, as group_ranking.php. */
    private String ranking() throws Exception {
        JSONArray out = new JSONArray();
        JSONArray groups = Server.get().groups();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject jo = groups.getJSONObject(i);
            JSONObject vg = new JSONObject();
            vg.put("name", jo.get("name"));
            vg.put("sid", jo.getInt("id"));
            vg.put("shortid", jo.getInt("shortId"));
            vg.put("onlines", jo.getInt("online"));
            out.put(vg);
        }
        return out.toString();
    }

    private Reply portrait(String key) {
        byte[] image = mPortraits.get(key);
        return image == null ? notFound() : ok("image/jpeg", image);
    }

    /** A report's content: URL-encoded Base64 of the text. */
    private static String text(String content) {
        try {
            String s = content;
            while (s.contains("%")) {
                s = URLDecoder.decode(s, "UTF-8");
            }
            return new String(Base64.getMimeDecoder().decode(s), "UTF-8");
        } catch (Exception e) {
            return content;
        }
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query != null && query.length() > 0) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
