package com.ixmetor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Google web-fonts API (enums/ServerEndpoint.FONTLISTGOOGLE,
 * https://www.googleapis.com/webfonts/v1/webfonts, pointed at 127.0.0.1 by the hosts file
 * stubs/host/hosts). Listens with HTTPS on 127.0.0.1:443, using the key pair the build makes in
 * target/ (system property ixmetor.host.keystore, PKCS12, password "changeit"; its certificate
 * names www.googleapis.com and is trusted through javax.net.ssl.trustStore, see pom.xml).
 * The font list comes from the *.ttf files in the folder given to start(): "<Family>-<variant>.ttf"
 * is variant <variant> of family <Family> ("Lato-italic.ttf"); a name without '-' is variant
 * "regular". Families are sorted by name; each variant's files URL points back to this server
 * (https://www.googleapis.com/webfonts/v1/files/<file name>), which sends the file with its
 * Content-Length, and a Range request with 206.
 * The key parameter must equal the AppConfig stand-in's FONTAPIKEY(); as the real API does, a wrong
 * key is answered 400 and a missing key 403, each with a JSON error body.
 */
public class FontServer {
    static final String BASE = "https://www.googleapis.com/webfonts/v1/";
    private static HttpsServer server;
    private static ExecutorService executor;
    private static volatile File folder;

    public static synchronized void start(File fontFolder) throws IOException {
        folder = fontFolder;
        if (server != null)
            return;
        server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        EffectServer.bind(server, 443);
        server.createContext("/webfonts/v1/webfonts", FontServer::list);
        server.createContext("/webfonts/v1/files/", FontServer::file);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        EffectServer.wholeFileOnly = false;
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("ixmetor.host.keystore"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void list(HttpExchange ex) throws IOException {
        String key = EffectServer.readForm(ex).get("key");
        if (key == null || key.isEmpty()) {
            sendError(ex, 403, "The request is missing a valid API key.", "forbidden", "PERMISSION_DENIED");
            return;
        }
        if (!key.equals(ShadowAppConfig.FONTAPIKEY())) {
            sendError(ex, 400, "API key not valid. Please pass a valid API key.", "badRequest", "INVALID_ARGUMENT");
            return;
        }
        Map<String, TreeMap<String, String>> families = new TreeMap<>();
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".ttf"));
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName().substring(0, f.getName().length() - 4);
            int dash = name.lastIndexOf('-');
            String family = dash > 0 ? name.substring(0, dash) : name;
            String variant = dash > 0 ? name.substring(dash + 1) : "regular";
            families.computeIfAbsent(family, k -> new TreeMap<>())
                    .put(variant, BASE + "files/" + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20"));
        }
        StringBuilder json = new StringBuilder("{\"kind\":\"webfonts#webfontList\",\"items\":[");
        String sep = "";
        for (Map.Entry<String, TreeMap<String, String>> fam : families.entrySet()) {
            StringBuilder variants = new StringBuilder(), urls = new StringBuilder();
            for (Map.Entry<String, String> v : fam.getValue().entrySet()) {
                variants.append(variants.length() > 0 ? "," : "").append(EffectServer.quote(v.getKey()));
                urls.append(urls.length() > 0 ? "," : "").append(EffectServer.quote(v.getKey()))
                        .append(':').append(EffectServer.quote(v.getValue()));
            }
            json.append(sep).append("{\"kind\":\"webfonts#webfont\",\"family\":").append(EffectServer.quote(fam.getKey()))
                    .append(",\"variants\":[").append(variants).append("],\"subsets\":[\"latin\"],\"files\":{")
                    .append(urls).append("}}");
            sep = ",";
        }
        EffectServer.sendText(ex, 200, json + "]}\n");
    }

    private static void sendError(HttpExchange ex, int code, String message, String reason, String status)
            throws IOException {
        String m = EffectServer.quote(message);
        EffectServer.sendText(ex, code, "{\"error\":{\"code\":" + code + ",\"message\":" + m + ",\"errors\":[{\"message\":"
                + m + ",\"domain\":\"global\",\"reason\":\"" + reason + "\"}],\"status\":\"" + status + "\"}}\n");
    }

    private static void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/webfonts/v1/files/".length());
        File f = new File(folder, name);
        if (!f.isFile() || !folder.equals(f.getParentFile()))
            EffectServer.sendText(ex, 404, "not found\n");
        else
            EffectServer.sendFile(ex, f);
    }
}
