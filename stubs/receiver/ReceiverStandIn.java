// Stand-in for the PC/TV receiver program that the phone app pairs with over Wi-Fi.
// It speaks the app's wire protocol on loopback: commands on 18601, screen streams
// on 18602 and files on 18603, and prints everything it receives.
package receiver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class ReceiverStandIn implements AutoCloseable {
    public static final int COMMAND_PORT = 18601;
    public static final int SCREEN_PORT = 18602;
    public static final int FILE_PORT = 18603;
    public static final int REQUEST_BASE = 20;
    public static final int ANSWER_BASE = 60;

    /** Phone -> receiver requests; packet type = REQUEST_BASE + index. */
    public static final String[] REQUESTS = {
        "clientDisconnectAction", "desktopScreenAction", "cancelScreenAction",
        "exitDesktopScreenAction", "requestCameraScreenAction", "exitCameraScreenAction",
        "requestSendAudioVideoAction", "cancelSendAudioVideoAction", "requestSendPhotoAction",
        "exitSendPhotoAction", "requestSendFileAction", "exitSendFileAction",
        "requestMouseControlAction", "exitMouseControlAction", "requestClientScreenAction",
        "clientCancelScreenAction", "clientExitScreenAction", "minScreenAction",
        "maxScreenAction", "audioVideoLinkAction", "audioVideoPlayAction",
        "audioVideoPauseAction", "audioVideoVolumeAction", "audioVideoMinScreenAction",
        "audioVideoMaxScreenAction", "sendAudioVideoProgressAction",
    };

    /** Receiver -> phone answers; packet type = ANSWER_BASE + index. */
    public static final String[] ANSWERS = {
        "serverGrantAction", "serverDeclineAction", "againScanAction",
        "consentDesktopScreenAction", "rejectScreenAction", "consentCameraScreenAction",
        "consentSendAudioVideoAction", "consentSendPhotoAction", "rejectSendPhotoAction",
        "consentSendFileAction", "consentMouseControlAction", "consentClientScreenAction",
        "rejectClientScreenAction", "serverRejectClientScreenAction", "serverMinScreenAction",
        "serverMaxScreenAction", "exitWhiteBoardAction", "clientDisconnectExitAction",
        "sendPhotoLimitAction", "serverAudioVideoPlayAction", "serverAudioVideoPauseAction",
        "serverAudioVideoVolumeAction", "serverAudioVideoMinScreenAction",
        "serverAudioVideoMaxScreenAction", "audioVideoProgressAction",
        "serverExitSendAudioVideoAction",
    };

    /** Requests that are consented (or refused with --reject): request -> {answer, mode}. */
    private static final Map<String, String[]> CONSENTS = Map.of(
        "desktopScreenAction", new String[] {"consentDesktopScreenAction", "desktop"},
        "requestCameraScreenAction", new String[] {"consentCameraScreenAction", "camera"},
        "requestSendAudioVideoAction", new String[] {"consentSendAudioVideoAction", null},
        "requestSendFileAction", new String[] {"consentSendFileAction", "file"},
        "requestMouseControlAction", new String[] {"consentMouseControlAction", null},
        "requestClientScreenAction", new String[] {"consentClientScreenAction", "clientScreen"},
        "requestSendPhotoAction", new String[] {"consentSendPhotoAction", "photo"});

    static final String USAGE = "usage: java receiver.ReceiverStandIn [--decline=MSG] [--reject]"
        + " [--photo-limit=N] [--stream=FILE] [--save-stream=FILE] [--files=DIR]"
        + " [--video-size=WxH] [--qr=FILE]";

    private final PrintStream out;
    private String decline;
    private boolean reject;
    private int photoLimit = 9;
    private File streamFile;
    private File saveStream;
    private File filesDir = new File("received");
    private int videoWidth = 1920;
    private int videoHeight = 1080;
    private File qrFile;

    private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
    private final List<Thread> acceptThreads = new CopyOnWriteArrayList<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final AtomicInteger photosReceived = new AtomicInteger();
    private volatile boolean closed;
    private volatile String mode = "";
    private volatile DataOutputStream phone;
    private String qrText;

    private interface Handler {
        void handle(Socket socket) throws IOException;
    }

    public ReceiverStandIn(String[] args, PrintStream out) {
        this.out = out;
        for (String arg : args) {
            String value = arg.substring(arg.indexOf('=') + 1);
            switch (arg.split("=", 2)[0]) {
                case "--decline" -> decline = value;
                case "--reject" -> reject = true;
                case "--photo-limit" -> photoLimit = Integer.parseInt(value);
                case "--stream" -> streamFile = new File(value);
                case "--save-stream" -> saveStream = new File(value);
                case "--files" -> filesDir = new File(value);
                case "--video-size" -> {
                    videoWidth = Integer.parseInt(value.split("x")[0]);
                    videoHeight = Integer.parseInt(value.split("x")[1]);
                }
                case "--qr" -> qrFile = new File(value);
                default -> throw new IllegalArgumentException("unknown option " + arg);
            }
        }
    }

    public void start() throws IOException {
        try {
            ServerSocket command = listen(COMMAND_PORT, this::handleCommand);
            listen(SCREEN_PORT, this::handleScreen);
            listen(FILE_PORT, this::handleFiles);
            qrText = json("ip", command.getInetAddress().getHostAddress(),
                "videoWidth", videoWidth, "videoHeight", videoHeight);
            print("qr " + qrText);
            if (qrFile != null) {
                writeQr(qrFile);
            }
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public String qrText() {
        return qrText;
    }

    @Override
    public void close() {
        closed = true;
        List<Closeable> all = new ArrayList<>(servers);
        all.addAll(connections);
        for (Closeable closeable : all) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
        // a socket closed while a thread is in accept() is released when that thread returns
        for (Thread thread : acceptThreads) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        phone = null;
    }

    /** Sends an answer (a name from ANSWERS) to the last connected phone. */
    public void send(String answerName, String extrasJson) {
        DataOutputStream o = phone;
        if (o == null) {
            throw new IllegalStateException("no phone connected");
        }
        try {
            sendTo(o, answerName, extrasJson);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ServerSocket listen(int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        servers.add(server);
        Thread thread = new Thread(() -> acceptLoop(server, handler), "accept-" + port);
        acceptThreads.add(thread);
        thread.start();
        return server;
    }

    private void acceptLoop(ServerSocket server, Handler handler) {
        while (!server.isClosed()) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return; // closed
            }
            connections.add(socket);
            new Thread(() -> {
                try (socket) {
                    handler.handle(socket);
                } catch (IOException | RuntimeException e) {
                    if (!closed) {
                        print("connection on " + server.getLocalPort() + " ended: " + e);
                    }
                } finally {
                    connections.remove(socket);
                }
            }, "connection-" + server.getLocalPort()).start();
        }
    }

    // ---- command port ----

    private void handleCommand(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream o = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        print("user " + readText(in));
        phone = o;
        if (decline != null) {
            sendTo(o, "serverDeclineAction", json("declineMsg", decline));
        } else {
            sendTo(o, "serverGrantAction", null);
        }
        while (true) {
            int type;
            try {
                type = in.readInt();
            } catch (EOFException e) {
                print("phone disconnected");
                return;
            }
            String body = type == 14 || type == 16 ? "" : new String(readBytes(in), StandardCharsets.UTF_8);
            if (type == 14) {
                print("cursor");
            } else if (type == 16) {
                print("undo");
            } else if (type == 12) {
                mouse(body);
            } else if (type == 13) {
                print("text \"" + body + "\"");
            } else if (type == 15) {
                JsonObject info = JsonParser.parseString(body).getAsJsonObject();
                print("pen colour " + info.get("penColor").getAsString());
            } else if (type >= REQUEST_BASE && type < REQUEST_BASE + REQUESTS.length) {
                if (!request(o, REQUESTS[type - REQUEST_BASE], body)) {
                    return;
                }
            } else {
                print("unknown packet " + type + " " + body);
            }
        }
    }

    private void mouse(String body) {
        JsonElement parsed = JsonParser.parseString(body);
        Iterable<JsonElement> inputs = parsed.isJsonArray() ? parsed.getAsJsonArray() : List.of(parsed);
        for (JsonElement input : inputs) {
            JsonObject mi = input.getAsJsonObject().getAsJsonObject("mi");
            print(String.format("mouse dx=%d dy=%d flags=0x%x", mi.get("dx").getAsInt(),
                mi.get("dy").getAsInt(), mi.get("dwFlags").getAsInt()));
        }
    }

    /** Handles one request; returns false when the connection is to be closed. */
    private boolean request(DataOutputStream o, String name, String body) throws IOException {
        print("request " + name + (body.isEmpty() ? "" : " " + body));
        JsonObject extras = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String[] consent = CONSENTS.get(name);
        if (consent != null) {
            if (reject) {
                sendTo(o, name.equals("requestClientScreenAction")
                    ? "rejectClientScreenAction" : "rejectScreenAction", null);
            } else if (name.equals("requestSendPhotoAction")) {
                int left = photoLimit - photosReceived.get();
                if (left > 0) {
                    mode = "photo";
                    sendTo(o, "consentSendPhotoAction", json("photoNumKey", left));
                    sendTo(o, "sendPhotoLimitAction", json("sendPhotoLimitKey", left, "isAllow", true));
                } else {
                    sendTo(o, "rejectSendPhotoAction", null);
                }
            } else {
                if (consent[1] != null) {
                    mode = consent[1];
                }
                sendTo(o, consent[0], null);
            }
            return true;
        }
        switch (name) {
            case "clientDisconnectAction" -> {
                return false;
            }
            case "minScreenAction" -> sendTo(o, "serverMinScreenAction", null);
            case "maxScreenAction" -> sendTo(o, "serverMaxScreenAction", null);
            case "audioVideoLinkAction" -> fetch(o, extras.get("link").getAsString());
            case "audioVideoPlayAction" -> sendTo(o, "serverAudioVideoPlayAction", null);
            case "audioVideoPauseAction" -> sendTo(o, "serverAudioVideoPauseAction", null);
            case "audioVideoVolumeAction" ->
                sendTo(o, "serverAudioVideoVolumeAction", json("volume", extras.get("volume").getAsInt()));
            case "audioVideoMinScreenAction" -> sendTo(o, "serverAudioVideoMinScreenAction", null);
            case "audioVideoMaxScreenAction" -> sendTo(o, "serverAudioVideoMaxScreenAction", null);
            case "sendAudioVideoProgressAction" -> sendTo(o, "audioVideoProgressAction",
                json("progress", String.valueOf(extras.get("progress").getAsInt())));
            default -> { }
        }
        return true;
    }

    /** Fetches an audio/video link on its own thread, saves it, then reports playing. */
    private void fetch(DataOutputStream o, String link) {
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) URI.create(link).toURL().openConnection();
                byte[] data;
                try (InputStream in = c.getInputStream()) {
                    data = in.readAllBytes();
                }
                print("fetched " + data.length + " bytes from " + link);
                String path = URLDecoder.decode(link.substring(link.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
                String fileName = path.substring(path.lastIndexOf('/') + 1);
                if (!fileName.isEmpty()) {
                    filesDir.mkdirs();
                    Files.write(new File(filesDir, fileName).toPath(), data);
                }
                sendTo(o, "serverAudioVideoPlayAction", null);
            } catch (IOException | RuntimeException e) {
                print("fetch failed " + link + ": " + e);
            }
        }, "fetch").start();
    }

    private void sendTo(DataOutputStream o, String answer, String extras) throws IOException {
        int index = Arrays.asList(ANSWERS).indexOf(answer);
        if (index < 0) {
            throw new IllegalArgumentException("unknown answer " + answer);
        }
        byte[] body = extras == null ? new byte[0] : extras.getBytes(StandardCharsets.UTF_8);
        synchronized (o) {
            o.writeInt(ANSWER_BASE + index);
            o.writeInt(body.length);
            o.write(body);
            o.flush();
        }
        print("answer " + answer + (body.length > 0 ? " " + extras : ""));
    }

    // ---- screen port ----

    private void handleScreen(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        print("screen user " + readText(in));
        if (mode.equals("desktop") && streamFile != null) {
            streamTo(socket);
        } else {
            receiveFrom(in);
        }
    }

    /** Sends the H.264 stream file as frames, about 30 a second, looping until the phone leaves. */
    private void streamTo(Socket socket) throws IOException {
        List<byte[]> frames = frames(Files.readAllBytes(streamFile.toPath()));
        DataOutputStream o = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        long count = 0, bytes = 0;
        try {
            while (!frames.isEmpty()) {
                for (byte[] frame : frames) {
                    o.writeInt(frame.length);
                    o.write(frame);
                    o.flush();
                    count++;
                    bytes += frame.length;
                    if (count % 100 == 0) {
                        print("sent " + count + " frames, " + bytes + " bytes");
                    }
                    Thread.sleep(33);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the phone closed the connection
        } finally {
            print("sent " + count + " frames, " + bytes + " bytes");
        }
    }

    /** Splits Annex-B data into frames that each end with a picture NAL unit (type 1 or 5). */
    static List<byte[]> frames(byte[] data) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 2 < data.length; i++) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
                starts.add(i > 0 && data[i - 1] == 0 ? i - 1 : i);
                i += 2;
            }
        }
        List<byte[]> frames = new ArrayList<>();
        int frameStart = 0;
        for (int k = 0; k < starts.size(); k++) {
            int start = starts.get(k);
            int end = k + 1 < starts.size() ? starts.get(k + 1) : data.length;
            int header = data[start + 2] == 1 ? start + 3 : start + 4;
            int type = header < end ? data[header] & 0x1F : 0;
            if (type == 1 || type == 5) {
                frames.add(Arrays.copyOfRange(data, frameStart, end));
                frameStart = end;
            }
        }
        return frames;
    }

    /** Reads frames sent by the phone: int n, n ASCII digits giving L, then L bytes. */
    private void receiveFrom(DataInputStream in) throws IOException {
        long count = 0, bytes = 0;
        try (OutputStream save = saveStream == null ? null : new FileOutputStream(saveStream, true)) {
            while (true) {
                String digits;
                try {
                    digits = new String(readBytes(in), StandardCharsets.US_ASCII);
                } catch (EOFException e) {
                    break;
                }
                byte[] payload = new byte[Integer.parseInt(digits.trim())];
                in.readFully(payload);
                if (save != null) {
                    save.write(payload);
                }
                count++;
                bytes += payload.length;
                if (count % 100 == 0) {
                    print("received " + count + " frames, " + bytes + " bytes");
                }
            }
        } finally {
            print("received " + count + " frames, " + bytes + " bytes");
        }
    }

    // ---- file port ----

    private void handleFiles(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        filesDir.mkdirs();
        while (true) {
            try {
                in.readInt(); // file type, always 1
            } catch (EOFException e) {
                return;
            }
            String name = readText(in);
            long size = Long.parseLong(readText(in).trim());
            File file = new File(filesDir, new File(name).getName());
            try (OutputStream o = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (long left = size; left > 0; ) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) {
                        throw new EOFException("file " + name + " cut short");
                    }
                    o.write(buffer, 0, n);
                    left -= n;
                }
            }
            print("file " + name + " " + size + " bytes");
            if (mode.equals("photo")) {
                photosReceived.incrementAndGet();
            }
        }
    }

    // ---- helpers ----

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private static String readText(DataInputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    /** Builds a JSON object from key, value pairs. */
    private static String json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        }
        return object.toString();
    }

    private void writeQr(File file) throws IOException {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 0, 0,
                Map.of(EncodeHintType.MARGIN, 4));
        } catch (WriterException e) {
            throw new IOException(e);
        }
        int scale = 8;
        BufferedImage image = new BufferedImage(matrix.getWidth() * scale,
            matrix.getHeight() * scale, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x / scale, y / scale) ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(image, "png", file);
    }

    private void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    public static void main(String[] args) throws IOException {
        ReceiverStandIn receiver;
        try {
            receiver = new ReceiverStandIn(args, System.out);
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            System.exit(2);
            return;
        }
        receiver.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            try {
                receiver.send(space < 0 ? line : line.substring(0, space),
                    space < 0 ? null : line.substring(space + 1).trim());
            } catch (RuntimeException e) {
                receiver.print("cannot send: " + e.getMessage());
            }
        }
    }
}
