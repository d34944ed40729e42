// Stand-in for the servers the push and sync code talks to, which cannot be had here: the BYO push
// relay (Parse cloud functions at https://<relayHost>/parse/functions/<name>: UnregisterAllProfiles,
// UnregisterProfilesConfirmed, SetXmppPushState, ReadXmppPushMessages, AckXmppPushMessages), the
// hosted API's device registration (POST <apiUrl>/devices, HostedDeviceRegistrar) and the BYO
// messaging mailbox (GET <apiurl>/messages/<id>, ByoSyncClient). It runs on this machine only:
// HTTPS on 127.0.0.1 and an ephemeral port, with a key and certificate made at start by the JDK's
// keytool (names relay.localhost and 127.0.0.1). The relay code builds https://<host>/... URLs from
// a bare host name (no port), so the same port also answers HTTP CONNECT: with proxySelector() as
// the JVM's proxy selector, relay.localhost:443 is tunnelled here and nowhere else.
// It keeps what it is sent (devices, relay registrations, XMPP push states and inboxes, mailbox
// messages) and answers from it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RelayServer implements AutoCloseable {
    /** The relay's host name; it resolves nowhere, the proxy tunnel brings it here. */
    public static final String RELAY_HOST = "relay.localhost";

    private final HttpsServer server;
    private final ServerSocket tunnel;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final SSLContext clientContext;

    /** Every request received, in order: {method, path, headers:{lower-case name: value}, body}. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
    /** Devices registered at the hosted API, by member token. */
    public final Map<String, JSONObject> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Relay registrations: profile identifier -> device token. */
    public final Map<String, String> registrations = Collections.synchronizedMap(new LinkedHashMap<>());
    /** XMPP push state per pushKey (last accepted SetXmppPushState). */
    public final Map<String, JSONObject> xmppStates = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Messages the relay holds for a pushKey until they are acknowledged. */
    public final Map<String, List<JSONObject>> xmppInbox = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Mailbox messages by id, each with the bearer token that may read it. */
    private final Map<String, JSONObject> mailbox = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> mailboxTokens = Collections.synchronizedMap(new LinkedHashMap<>());

    private RelayServer() throws Exception {
        char[] password = UUID.randomUUID().toString().toCharArray();
        File dir = Files.createTempDirectory("relay-standin").toFile();
        File store = new File(dir, "relay.p12");
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "relay", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=" + RELAY_HOST, "-ext", "SAN=dns:" + RELAY_HOST + ",ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
            throw new IOException("keytool could not make the stand-in's certificate");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("relay", keys.getCertificate("relay"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
        tunnel = new ServerSocket(0, 50, loopback);
        threads.execute(this::acceptTunnels);
    }

    public static RelayServer start() throws Exception {
        return new RelayServer();
    }

    /** https://127.0.0.1:<port>: base of the hosted API and the mailbox. */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A client context that trusts this server's certificate (for the test's HTTPS default). */
    public SSLContext clientContext() {
        return clientContext;
    }

    /** Sends https://relay.localhost/... through this server's CONNECT tunnel, all else direct. */
    public ProxySelector proxySelector() {
        Proxy proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress("127.0.0.1", tunnel.getLocalPort()));
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return RELAY_HOST.equalsIgnoreCase(uri.getHost())
                        ? List.of(proxy) : List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        };
    }

    /** Stands for the XMPP server: a message arrives for an account the relay holds (pushKey). */
    public void deliverXmpp(String pushKey, JSONObject message) {
        xmppInbox.computeIfAbsent(pushKey, k -> Collections.synchronizedList(new ArrayList<>())).add(message);
    }

    /** Requests received for one path (e.g. "/parse/functions/SetXmppPushState"). */
    public List<JSONObject> received(String path) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (requests) {
            for (JSONObject r : requests) {
                if (path.equals(r.optString("path"))) out.add(r);
            }
        }
        return out;
    }

    @Override
    public void close() {
        server.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        threads.shutdownNow();
    }

    // ---- HTTP CONNECT tunnel to the HTTPS port ----

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                threads.execute(() -> openTunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void openTunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String head = readHead(in);
            String[] requestLine = head.split("\r\n", 2)[0].split(" ");
            // Only CONNECT to the relay's name is served; nothing is forwarded anywhere else.
            if (requestLine.length < 2 || !"CONNECT".equals(requestLine[0])
                    || !requestLine[1].toLowerCase().startsWith(RELAY_HOST + ":")) {
                client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            Socket upstream = new Socket(InetAddress.getByName("127.0.0.1"), server.getAddress().getPort());
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            threads.execute(() -> pump(upstream, client));
            pump(client, upstream);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (c = in.read()) >= 0) {
            head.write(c);
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try (Socket a = from; Socket b = to) {
            InputStream in = a.getInputStream();
            OutputStream out = b.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    // ---- the endpoints ----

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            requests.add(new JSONObject().put("method", exchange.getRequestMethod()).put("path", path)
                    .put("headers", headers).put("body", body));
            JSONObject answer = new JSONObject();
            status = route(exchange.getRequestMethod(), path, headers, body, answer);
            reply = answer.toString();
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = new JSONObject().toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int route(String method, String path, JSONObject headers, String body, JSONObject answer)
            throws JSONException {
        if (path.startsWith("/parse/functions/")) {
            if (!"POST".equals(method) || headers.optString("x-parse-application-id").isEmpty()) return 403;
            return relayFunction(path.substring("/parse/functions/".length()), new JSONObject(body), answer);
        }
        if (path.endsWith("/devices") && "POST".equals(method)) {
            String member = headers.optString("x-sc-member-token");
            if (member.isEmpty()) return 401;
            JSONObject device = new JSONObject(body);
            if (device.optString("pushToken").isEmpty()) return 422;
            devices.put(member, device);
            answer.put("registered", true);
            return 201;
        }
        int messages = path.lastIndexOf("/messages");
        if (messages >= 0) {
            String auth = headers.optString("authorization");
            if ("POST".equals(method) && path.endsWith("/messages")) {
                // The sender's side of the mailbox: store a message for the bearer of the token.
                JSONObject message = new JSONObject(body);
                String id = message.optString("id", UUID.randomUUID().toString());
                message.put("id", id);
                mailbox.put(id, message);
                mailboxTokens.put(id, auth);
                answer.put("id", id);
                return 201;
            }
            if ("GET".equals(method) && path.startsWith("/messages/", messages)) {
                String id = path.substring(messages + "/messages/".length());
                JSONObject message = mailbox.get(id);
                if (message == null) return 404;
                if (!auth.equals(mailboxTokens.get(id))) return 401;
                answer.put("message", message);
                return 200;
            }
        }
        return 404;
    }

    private int relayFunction(String name, JSONObject request, JSONObject answer) throws JSONException {
        switch (name) {
            case "UnregisterAllProfiles":
            case "UnregisterProfilesConfirmed": {
                String token = request.getString("deviceToken");
                JSONArray ids = request.getJSONArray("identifiers");
                int removed = 0;
                for (int i = 0; i < ids.length(); i++) {
                    String id = String.valueOf(ids.get(i));
                    if (token.equals(registrations.get(id))) {
                        registrations.remove(id);
                        removed++;
                    }
                }
                answer.put("result", new JSONObject().put("removed", removed));
                return 200;
            }
            case "SetXmppPushState": {
                String key = request.getString("pushKey");
                JSONObject previous = xmppStates.get(key);
                // Revisions only grow: a stale state is refused.
                if (previous != null && previous.optLong("revision") >= request.getLong("revision")) return 409;
                if (request.optBoolean("background") && request.optString("deviceToken").isEmpty()) return 422;
                xmppStates.put(key, request);
                answer.put("result", new JSONObject().put("accepted", true));
                return 200;
            }
            case "ReadXmppPushMessages": {
                List<JSONObject> held = xmppInbox.getOrDefault(request.getString("pushKey"), List.of());
                JSONArray result = new JSONArray();
                synchronized (held) {
                    for (JSONObject m : held) result.put(m);
                }
                answer.put("result", result);
                return 200;
            }
            case "AckXmppPushMessages": {
                List<JSONObject> held = xmppInbox.getOrDefault(request.getString("pushKey"), new ArrayList<>());
                JSONArray ids = request.getJSONArray("ids");
                List<String> acked = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) acked.add(ids.getString(i));
                synchronized (held) {
                    held.removeIf(m -> acked.contains(m.optString("id")));
                }
                answer.put("result", new JSONObject().put("acked", acked.size()));
                return 200;
            }
            default:
                return 404;
        }
    }
}
