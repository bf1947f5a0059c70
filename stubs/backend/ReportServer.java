// Stand-in for the location report server (outside code, not available here): http://report.example/loctest/down, served from the backend stand-in's state.
package backend;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * {@code GET /loctest/down?eid=<watch EID>&date=<yyyyMMdd>} (the developer screen TestGPSspgActivity): a JSON object
 * {timestamp: {loctype300, loctype301, loctype302, loctype303}} with one entry per position the watch holds that day,
 * each type {status, result {location "lng,lat", desc, radius}}. loctype300 is the fix the watch reported (status "1");
 * the other three are other location services' fixes for the same point, which the stand-in does not hold (status
 * "0"). An unknown watch gives {error}.
 *
 * <p>On a loopback port. The test host routes report.example here as a SOCKS 5 proxy route (its network), so each
 * connection opens with the SOCKS greeting and CONNECT, answered before the HTTP request is read.
 */
final class ReportServer {
    private final BackendState state;
    private final ServerSocket socket;

    ReportServer(BackendState state) throws IOException {
        this.state = state;
        this.socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    serve(s);
                } catch (IOException e) {
                    if (!socket.isClosed()) BackendServer.log("report: " + e);
                }
            }
        }, "report-server");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() throws IOException {
        socket.close();
    }

    private void serve(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        // SOCKS 5: greeting (version, methods) → no authentication; CONNECT (address of any type) → granted.
        in.readUnsignedByte();
        in.readFully(new byte[in.readUnsignedByte()]);
        out.write(new byte[] {5, 0});
        byte[] head = new byte[4];
        in.readFully(head);
        in.readFully(new byte[(head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte()) + 2]);
        out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // HTTP: the request line, then the headers up to the blank line.
        String line = readLine(in);
        while (!readLine(in).isEmpty()) {
        }
        String[] parts = line.split(" ");
        String path = parts.length > 1 ? parts[1] : "";
        Map<String, String> query = new HashMap<>();
        if (path.contains("?")) {
            for (String kv : path.substring(path.indexOf('?') + 1).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) query.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
            path = path.substring(0, path.indexOf('?'));
        }
        JSONObject body;
        synchronized (state) {
            body = path.equals("/loctest/down") ? points(query.get("eid"), String.valueOf(query.get("date")))
                    : BackendState.obj("error", "no such path " + path);
        }
        byte[] b = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(b);
        out.flush();
    }

    private JSONObject points(String eid, String day) {
        JSONObject w = eid == null ? null : state.watches.get(eid);
        if (w == null) return BackendState.obj("error", "no such watch " + eid);
        JSONObject out = new JSONObject();
        for (Object o : BackendState.list(w.get("positions"))) {
            JSONObject p = (JSONObject) o;
            String ts = String.valueOf(p.get("timestamp"));
            if (!ts.startsWith(day)) continue;
            JSONObject result = BackendState.obj("location", p.get("lng") + "," + p.get("lat"));
            result.put("desc", p.get("desc"));
            result.put("radius", String.valueOf(p.get("radius") == null ? 0 : p.get("radius")));
            JSONObject fix = BackendState.obj("status", "1");
            fix.put("result", result);
            JSONObject point = BackendState.obj("loctype300", fix);
            for (String t : new String[] {"loctype301", "loctype302", "loctype303"}) point.put(t, BackendState.obj("status", "0"));
            out.put(ts, point);
        }
        return out;
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') sb.append((char) c);
        return sb.toString();
    }
}
