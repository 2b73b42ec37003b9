/*
 * Stand-in for the update server, on 127.0.0.1. GET /firmware?componentId=N answers with the
 * entries of <folder>/firmware-N.json (404 when there is none), where "{server}" stands for this
 * server's address; GET /files/<name> serves <folder>/<name>. Every request is kept in order.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer implements Closeable {
    private static final Pattern COMPONENT_ID = Pattern.compile("(?:^|&)componentId=(-?\\d+)");
    private final File mFolder;
    private final HttpServer mServer;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    public UpdateServer(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/firmware", this::answerFirmware);
        mServer.createContext("/files/", this::answerFile);
        mServer.start();
    }

    /** host:port, the value of persist.update.local.host that points the app here. */
    public String getHost() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public List<String> getRequests() {
        return mRequests;
    }

    private void answerFirmware(HttpExchange exchange) throws IOException {
        final String query = exchange.getRequestURI().getRawQuery();
        mRequests.add("GET /firmware?" + query);
        final Matcher matcher = COMPONENT_ID.matcher(query != null ? query : "");
        final File entries = new File(mFolder, "firmware-" + (matcher.find() ? matcher.group(1) : "") + ".json");
        if (!entries.isFile()) {
            answer(exchange, 404, new byte[0]);
            return;
        }
        final String body = new String(Files.readAllBytes(entries.toPath()), StandardCharsets.UTF_8);
        answer(exchange, 200, body.replace("{server}", "http://" + getHost()).getBytes(StandardCharsets.UTF_8));
    }

    private void answerFile(HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring("/files/".length());
        mRequests.add("GET /files/" + name);
        final File file = new File(mFolder, name);
        if (name.contains("/") || !file.isFile()) {
            answer(exchange, 404, new byte[0]);
        } else {
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
