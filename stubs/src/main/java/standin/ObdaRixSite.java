package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the ObdaRix vote site on localhost: /szerver.php casts a vote, /api/minevote.php
 * answers poll and ack. Its self-signed certificate is made with keytool, and this JVM trusts it.
 */
public final class ObdaRixSite {
    private final Map<String, Map<String, Object>> votes = new ConcurrentHashMap<>();
    private final String serverId, key;
    private ObdaRixSite(String serverId, String key) { this.serverId = serverId; this.key = key; }

    /** Starts the site on the port (0: any free one), with its keystore in the folder. */
    public static HttpsServer start(int port, String serverId, String key, File folder) throws Exception {
        String store = new File(folder, "site.p12").getPath();
        if (!new File(store).exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "3650", "-keystore", store, "-storepass", "minevote").start().waitFor() != 0) throw new IOException("keytool failed");
        System.setProperty("javax.net.ssl.trustStore", store);
        System.setProperty("javax.net.ssl.trustStorePassword", "minevote");
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(new File(store), "minevote".toCharArray()), "minevote".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        ObdaRixSite site = new ObdaRixSite(serverId, key);
        https.createContext("/szerver.php", site::vote);
        https.createContext("/api/minevote.php", site::api);
        https.start();
        return https;
    }

    private void vote(HttpExchange exchange) throws IOException {
        String query = "&" + URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), StandardCharsets.UTF_8) + "&";
        String name = query.replaceAll(".*&nev=([^&]*)&.*", "$1");
        if (!query.contains("&id=" + serverId + "&") || !name.matches("[A-Za-z0-9_]{3,16}")) { answer(exchange, 400, "Hibás szerver vagy név."); return; }
        String id = "%016x%016x".formatted(new SecureRandom().nextLong(), new SecureRandom().nextLong());
        votes.put(id, Map.of("id", id, "minecraft_name", name, "timestamp", Instant.now().getEpochSecond()));
        answer(exchange, 200, "Köszönjük a szavazatot, " + name + "!");
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<?, ?> body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
        if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) answer(exchange, 401, "{\"ok\":false}");
        else if (body == null || !serverId.equals(body.get("server_id"))) answer(exchange, 403, "{\"ok\":false}");
        else if ("poll".equals(body.get("action"))) answer(exchange, 200, new Gson().toJson(Map.of("ok", true, "votes", List.copyOf(votes.values()))));
        else if ("ack".equals(body.get("action")) && body.get("ids") instanceof List<?> ids) { votes.keySet().removeAll(ids); answer(exchange, 200, "{\"ok\":true}"); }
        else answer(exchange, 400, "{\"ok\":false}");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
