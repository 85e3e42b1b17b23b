// Stand-in for the download server and the keystore API, which this machine cannot reach.
// Run: java stubs/StubServer.java <port> <folder>   (listens on 127.0.0.1 only)
// GET /<path> serves <folder>/<path>, else 404.
// GET /api/keystore answers {"code":"200","data":"..."}: <folder>/avidly.keystore in Base64, encrypted
// with AES under DecodeUtils' key, then Base64; {"code":"404","data":""} without that file.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    private static final String KEY = "RebuiltTool@2022";

    public static void main(String[] args) throws Exception {
        final Path folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body;
                int code = 200;
                try {
                    if (path.equals("/api/keystore")) {
                        body = keystoreAnswer(folder.resolve("avidly.keystore")).getBytes(StandardCharsets.UTF_8);
                    } else {
                        Path file = folder.resolve(path.substring(1));
                        if (Files.isRegularFile(file)) {
                            body = Files.readAllBytes(file);
                        } else {
                            code = 404;
                            body = "not found".getBytes(StandardCharsets.UTF_8);
                        }
                    }
                } catch (Exception e) {
                    code = 500;
                    body = e.toString().getBytes(StandardCharsets.UTF_8);
                }
                System.out.println(exchange.getRequestMethod() + " " + path + " " + code);
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
        });
        server.start();
        System.out.println("StubServer on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + folder);
    }

    private static String keystoreAnswer(Path keystore) throws Exception {
        if (!Files.isRegularFile(keystore)) {
            return "{\"code\":\"404\",\"data\":\"\"}";
        }
        String plain = Base64.getEncoder().encodeToString(Files.readAllBytes(keystore));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return "{\"code\":\"200\",\"data\":\"" + Base64.getEncoder().encodeToString(encrypted) + "\"}";
    }
}
