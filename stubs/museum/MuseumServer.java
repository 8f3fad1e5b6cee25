// Stand-in for the museum's server, which can't be had here: authentication and tour packages,
// on 127.0.0.1 only, on the port given or one chosen at start.
//   POST /api/auth (form u, p, d): {"success": true, "data": {<language id>: {...}}} for an
//        account in accounts.txt, {"success": false} for any other.
//   GET /packages/<language id>.tar.gz: the tour package, packed when asked from package/.
//   Anything else answers 404.
// Run from the project folder: java -cp <ant jar> stubs/museum/MuseumServer.java [port]
package museum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class MuseumServer {
    public static final String AUTH_PATH = "/api/auth";

    private final File folder;
    private final HttpServer server;

    /**
     * @param folder the folder that holds accounts.txt, languages.txt and package/
     */
    public MuseumServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String language = path.replaceFirst("^/packages/(.*)\\.tar\\.gz$", "$1");
        byte[] body;
        if (path.equals(AUTH_PATH) && exchange.getRequestMethod().equals("POST")) {
            body = authenticate(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (!language.equals(path) && table("languages.txt").containsKey(language)) {
            body = pack(new File(folder, "package"));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] authenticate(Map<String, String> form) throws IOException {
        List<String> account = table("accounts.txt").get(form.getOrDefault("u", ""));
        if (account == null || !account.get(0).equals(form.get("p"))) {
            return "{\"success\": false}".getBytes(StandardCharsets.UTF_8);
        }
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, List<String>> language : table("languages.txt").entrySet()) {
            String packagePath = "/packages/" + language.getKey() + ".tar.gz";
            data.append(data.length() == 0 ? "" : ", ").append(quote(language.getKey()))
                    .append(": {\"display_name\": ").append(quote(language.getValue().get(0)))
                    .append(", \"description\": ").append(quote(language.getValue().get(1)))
                    .append(", \"local\": ").append(quote(url(packagePath).replace("127.0.0.1", "localhost")))
                    .append(", \"public\": ").append(quote(url(packagePath))).append("}");
        }
        return ("{\"success\": true, \"data\": {" + data + "}}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The lines of a file in this folder by their first field; # starts a comment line.
     */
    private Map<String, List<String>> table(String name) throws IOException {
        Map<String, List<String>> table = new LinkedHashMap<>();
        for (String line : Files.readAllLines(new File(folder, name).toPath())) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] fields = line.split(line.contains("\t") ? "\t" : " +");
                table.put(fields[0], Arrays.asList(fields).subList(1, fields.length));
            }
        }
        return table;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static byte[] pack(File packageFolder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(bytes))) {
            File[] files = packageFolder.listFiles();
            Arrays.sort(files);
            for (File file : files) {
                tar.putNextEntry(new TarEntry(file, file.getName()));
                Files.copy(file.toPath(), tar);
                tar.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        MuseumServer server = new MuseumServer(new File("stubs/museum"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Museum stand-in: " + server.url(AUTH_PATH));
    }
}
