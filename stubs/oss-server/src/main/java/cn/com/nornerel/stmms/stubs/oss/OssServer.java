// 阿里云OSS替身(stand-in), 仅供本机开发与测试, 不是真正的OSS。
package cn.com.nornerel.stmms.stubs.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 路径风格: PUT|GET /&lt;bucket&gt;/&lt;key&gt;; PUT 带 x-oss-copy-source 头即为复制;
 * ETag 为内容MD5(大写十六进制, 带引号); 每个响应带 x-oss-request-id; 对象不存在时返回 NoSuchKey(404)。
 * 对象存放在目录 &lt;folder&gt;/&lt;bucket&gt;/&lt;key&gt;。不校验签名。
 * 启动: java -cp target/classes cn.com.nornerel.stmms.stubs.oss.OssServer [port=8081] [folder=target/oss-data]
 */
public class OssServer {

    private final HttpServer server;

    private final Path folder;

    public OssServer(int port, Path folder) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Path folder = Paths.get(args.length > 1 ? args[1] : "target/oss-data");
        OssServer ossServer = new OssServer(port, folder);
        ossServer.start();
        System.out.println("OSS stand-in on http://127.0.0.1:" + ossServer.getPort() + ", objects in " + folder.toAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        exchange.getResponseHeaders().set("x-oss-request-id", requestId);
        try {
            String path = exchange.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            String method = exchange.getRequestMethod();
            String copySource = exchange.getRequestHeaders().getFirst("x-oss-copy-source");
            if ("PUT".equals(method) && copySource != null) {
                copy(exchange, requestId, URLDecoder.decode(copySource, "UTF-8"), bucket, key);
            } else if ("PUT".equals(method)) {
                Path file = file(bucket, key);
                Files.createDirectories(file.getParent());
                // Only the body is stored: x-oss-meta-* user metadata sent with the PUT is
                // dropped, so a later GET never returns it, unlike OSS.
                try (InputStream in = exchange.getRequestBody()) {
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
                exchange.getResponseHeaders().set("ETag", etag(file));
                send(exchange, 200, null, null);
            } else if ("GET".equals(method)) {
                Path file = file(bucket, key);
                // A missing bucket also gives NoSuchKey in this stub, whereas OSS answers
                // NoSuchBucket for a bucket that does not exist.
                if (key.isEmpty() || !Files.isRegularFile(file)) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.", requestId, key);
                    return;
                }
                // Content-Type is guessed from the key's file name, so a Content-Type sent with
                // the PUT is not kept, unlike OSS, which returns the type given at upload.
                String contentType = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                exchange.getResponseHeaders().set("ETag", etag(file));
                send(exchange, 200, contentType == null ? "application/octet-stream" : contentType, Files.readAllBytes(file));
            } else {
                // HEAD, DELETE and every method other than PUT and GET get 405 in this stub,
                // although OSS supports them on objects.
                error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", requestId, key);
            }
        } catch (Exception e) {
            error(exchange, 500, "InternalError", String.valueOf(e.getMessage()), requestId, "");
        } finally {
            exchange.close();
        }
    }

    /** x-oss-copy-source: /&lt;bucket&gt;/&lt;key&gt; */
    private void copy(HttpExchange exchange, String requestId, String copySource, String bucket, String key) throws Exception {
        String source = copySource.startsWith("/") ? copySource.substring(1) : copySource;
        int slash = source.indexOf('/');
        Path from = slash < 0 ? null : file(source.substring(0, slash), source.substring(slash + 1));
        if (from == null || !Files.isRegularFile(from)) {
            error(exchange, 404, "NoSuchKey", "The specified key does not exist.", requestId, copySource);
            return;
        }
        Path to = file(bucket, key);
        Files.createDirectories(to.getParent());
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CopyObjectResult>\n"
                + "  <ETag>" + etag(to) + "</ETag>\n"
                + "  <LastModified>" + iso8601.format(new Date()) + "</LastModified>\n</CopyObjectResult>\n";
        send(exchange, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private Path file(String bucket, String key) {
        return folder.resolve(bucket).resolve(key);
    }

    private static String etag(Path file) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) {
            hex.append(String.format("%02X", b));
        }
        return hex.append('"').toString();
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String requestId, String key) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n"
                + "  <Code>" + code + "</Code>\n"
                + "  <Message>" + message + "</Message>\n"
                + "  <RequestId>" + requestId + "</RequestId>\n"
                + "  <HostId>127.0.0.1</HostId>\n"
                + "  <Key>" + key + "</Key>\n</Error>\n";
        send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
