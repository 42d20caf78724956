// Stand-in for the JMS upload server, which can't be had here: answers POST /jms/rain/upload.php
// (multipart/form-data) by saving the part named "picture" under its own filename in a folder.
// The phone reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// Usage: java UploadServer <port> <folder>
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class UploadServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/jms/rain/upload.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                int status = 400;
                if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
                    String boundary = type.substring(type.indexOf("boundary=") + 9);
                    status = save(read(exchange.getRequestBody()), "--" + boundary, folder) ? 200 : 400;
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    // Finds the part named "picture" in the body and writes its bytes to folder/<its filename>.
    static boolean save(byte[] body, String delimiter, File folder) throws IOException {
        String text = new String(body, "ISO-8859-1"); // one char a byte, so offsets match the body
        for (int part = text.indexOf(delimiter); part >= 0; part = text.indexOf(delimiter, part + 1)) {
            int dataStart = text.indexOf("\r\n\r\n", part);
            int next = text.indexOf("\r\n" + delimiter, part + delimiter.length());
            if (dataStart < 0 || next < 0) {
                return false;
            }
            String headers = text.substring(part, dataStart);
            int name = headers.indexOf("filename=\"");
            if (headers.contains("name=\"picture\"") && name >= 0) {
                String fileName = headers.substring(name + 10, headers.indexOf('"', name + 10));
                OutputStream out = new FileOutputStream(new File(folder, new File(fileName).getName()));
                out.write(body, dataStart + 4, next - dataStart - 4);
                out.close();
                return true;
            }
        }
        return false;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}
