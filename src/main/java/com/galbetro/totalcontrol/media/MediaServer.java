package com.galbetro.totalcontrol.media;

import com.galbetro.totalcontrol.imaging.Logger;
import com.galbetro.totalcontrol.imaging.ThreadPoolManager;
import com.zentelor.core.Exchange;
import com.zentelor.core.Headers;
import com.zentelor.core.RequestHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * 手机上的媒体服务器：接收端用 GET http://手机ip:端口/URL编码的绝对路径 取得音视频文件。
 * One request per connection; an Exchange carries it and a RequestHandler serves the file.
 */
public class MediaServer {

    private static final String TAG = "MediaServer";

    private final ServerSocket serverSocket;
    private final RequestHandler fileHandler = new FileHandler();

    public MediaServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        ThreadPoolManager.getInstance().execute(this::acceptLoop);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                ThreadPoolManager.getInstance().execute(() -> serve(socket));
            } catch (IOException e) {
                Logger.log(TAG, "accept ended:" + e.toString());
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            SocketExchange exchange = new SocketExchange(s);
            if (exchange.readRequest()) {
                RequestHandler.HandlerResult result = fileHandler.handle(exchange);
                Logger.log(TAG, exchange.getRequestURI() + " -> "
                        + ((RequestHandler.FixedLengthResult) result).getLength() + " bytes");
            }
            exchange.getResponseBody().flush();
        } catch (IOException e) {
            Logger.log(TAG, "serve failed:" + e.toString());
        }
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers GET with the file the decoded path names, or 404.
     */
    private static class FileHandler extends RequestHandler {

        @Override
        public HandlerResult handle(Exchange exchange) {
            try {
                String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), "UTF-8");
                File file = new File(path);
                if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
                    exchange.sendResponseHeaders(404, 0);
                    return new FixedLengthResult(0);
                }
                String type = URLConnection.guessContentTypeFromName(file.getName());
                exchange.getResponseHeaders().setValue("Content-Type", type == null ? "application/octet-stream" : type);
                exchange.sendResponseHeaders(200, file.length());
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        exchange.getResponseBody().write(buffer, 0, read);
                    }
                }
                return new FixedLengthResult((int) file.length());
            } catch (IOException | IllegalArgumentException e) {
                Logger.log(TAG, "file failed:" + e.toString());
                return new FixedLengthResult(0);
            }
        }
    }

    /**
     * One HTTP/1.1 request read from a connection, and its response written back to it.
     */
    private static class SocketExchange extends Exchange {

        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        private final Headers requestHeaders = new Headers();
        private final Headers responseHeaders = new Headers();
        private String method;
        private URI uri;
        private String protocol;

        SocketExchange(Socket socket) throws IOException {
            this.socket = socket;
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        /**
         * Reads the request line and headers; answers 400 and returns false when they are bad.
         */
        boolean readRequest() throws IOException {
            String[] requestLine = readLine().split(" ");
            try {
                method = requestLine[0];
                uri = new URI(requestLine[1]);
                protocol = requestLine[2];
            } catch (URISyntaxException | ArrayIndexOutOfBoundsException e) {
                sendResponseHeaders(400, 0);
                return false;
            }
            for (String line = readLine(); !line.isEmpty(); line = readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    requestHeaders.addValue(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            return true;
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    line.write(c);
                }
            }
            return line.toString("ISO-8859-1");
        }

        @Override
        public Headers getResponseHeaders() {
            return responseHeaders;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void sendResponseHeaders(int responseCode, long responseLength) throws IOException {
            responseHeaders.setValue("Content-Length", String.valueOf(responseLength));
            responseHeaders.setValue("Connection", "close");
            StringBuilder head = new StringBuilder("HTTP/1.1 " + responseCode + (responseCode == 200 ? " OK" : " Error") + "\r\n");
            for (Object entry : responseHeaders.entrySet()) {
                Map.Entry<String, List<String>> header = (Map.Entry<String, List<String>>) entry;
                for (String value : header.getValue()) {
                    head.append(header.getKey()).append(": ").append(value).append("\r\n");
                }
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        }

        @Override
        public Headers getRequestHeaders() {
            return requestHeaders;
        }

        @Override
        public URI getRequestURI() {
            return uri;
        }

        @Override
        public String getRequestMethod() {
            return method;
        }

        @Override
        public InputStream getRequestBody() {
            return in;
        }

        @Override
        public OutputStream getResponseBody() {
            return out;
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return (InetSocketAddress) socket.getRemoteSocketAddress();
        }

        @Override
        public String getProtocol() {
            return protocol;
        }
    }
}
