package com.galbetro.totalcontrol.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.entitys.FileInfo;
import com.galbetro.totalcontrol.entitys.ServerInfo;
import com.galbetro.totalcontrol.imaging.ByteUtils;
import com.galbetro.totalcontrol.imaging.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 与接收端的命令通道。各界面用本地广播与它往来：请求发给接收端，接收端的应答变成广播。
 * <p>
 * On the command port the phone first sends its user info (4-byte length + UserInfo JSON, as on
 * 18602). Then packets go both ways as 4-byte type, 4-byte body length, body; the input packets
 * that signClickAction carries (types 12 to 16) go out as they are.
 */
public class CommandService extends Service {

    private static final String TAG = "CommandService";

    public static final int COMMAND_PORT = 18601;

    /**
     * Actions sent to the receiver: packet type REQUEST_BASE + index, body the extras as a JSON
     * object (empty without extras).
     */
    private static final int REQUEST_BASE = 20;
    private static final List<String> REQUESTS = Arrays.asList("clientDisconnectAction",
            "desktopScreenAction", "cancelScreenAction", "exitDesktopScreenAction",
            "requestCameraScreenAction", "exitCameraScreenAction",
            "requestSendAudioVideoAction", "cancelSendAudioVideoAction",
            "requestSendPhotoAction", "exitSendPhotoAction",
            "requestSendFileAction", "exitSendFileAction",
            "requestMouseControlAction", "exitMouseControlAction",
            "requestClientScreenAction", "clientCancelScreenAction", "clientExitScreenAction",
            "minScreenAction", "maxScreenAction",
            "audioVideoLinkAction", "audioVideoPlayAction", "audioVideoPauseAction", "audioVideoVolumeAction",
            "audioVideoMinScreenAction", "audioVideoMaxScreenAction", "sendAudioVideoProgressAction");

    /**
     * The receiver's answers: packet type ANSWER_BASE + index, broadcast with the body's JSON
     * members as extras (strings, ints and booleans).
     */
    private static final int ANSWER_BASE = 60;
    private static final List<String> ANSWERS = Arrays.asList("serverGrantAction", "serverDeclineAction",
            "againScanAction", "consentDesktopScreenAction", "rejectScreenAction",
            "consentCameraScreenAction", "consentSendAudioVideoAction",
            "consentSendPhotoAction", "rejectSendPhotoAction", "consentSendFileAction",
            "consentMouseControlAction", "consentClientScreenAction", "rejectClientScreenAction",
            "serverRejectClientScreenAction", "serverMinScreenAction", "serverMaxScreenAction",
            "exitWhiteBoardAction", "clientDisconnectExitAction", "sendPhotoLimitAction",
            "serverAudioVideoPlayAction", "serverAudioVideoPauseAction", "serverAudioVideoVolumeAction",
            "serverAudioVideoMinScreenAction", "serverAudioVideoMaxScreenAction",
            "audioVideoProgressAction", "serverExitSendAudioVideoAction");

    private LocalBroadcastManager broadcastManager;
    /**
     * Connecting and every send run here, one at a time and in order.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * The live connection; null while not connected.
     */
    private volatile Socket socket;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "connectingServerAction":
                    writer.execute(() -> connect());
                    break;
                case "signClickAction":
                    byte[] packet = intent.getByteArrayExtra("signClickKey");
                    if (packet != null) {
                        writer.execute(() -> write(packet));
                    }
                    break;
                case "startSendPhotoAction":
                    sendPhotos();
                    break;
                case "startSendFileAction":
                    sendDocument((FileInfo) intent.getSerializableExtra("requestSendFileKey"));
                    break;
                case "clientDisconnectAction":
                    App.getInstance().setLoggedIn(false);
                    byte[] bye = requestPacket(intent);
                    writer.execute(() -> {
                        write(bye);
                        closeSocket(socket);
                    });
                    break;
                default:
                    byte[] request = requestPacket(intent);
                    writer.execute(() -> write(request));
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("connectingServerAction");
        filter.addAction("signClickAction");
        filter.addAction("startSendPhotoAction");
        filter.addAction("startSendFileAction");
        for (String action : REQUESTS) {
            filter.addAction(action);
        }
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(receiver);
        writer.execute(() -> closeSocket(socket));
        writer.shutdown();
    }

    /**
     * Connects to App's server, sends the user info and starts reading the answers.
     */
    private void connect() {
        closeSocket(socket);
        ServerInfo serverInfo = App.getInstance().getServerInfo();
        Socket s = new Socket();
        try {
            if (serverInfo == null) {
                throw new IOException("no server info");
            }
            s.connect(new InetSocketAddress(serverInfo.getIp(), COMMAND_PORT), 5000);
            s.setKeepAlive(true);
            s.setTcpNoDelay(true);
            socket = s;
            byte[] userInfo = new Gson().toJson(App.getInstance().getUserInfo()).getBytes(StandardCharsets.UTF_8);
            write(ByteUtils.concat(ByteUtils.intToBytes(userInfo.length), userInfo));
            new Thread(() -> readLoop(s), TAG).start();
        } catch (IOException e) {
            Logger.log(TAG, "连接接收端失败:" + e.toString());
            try {
                s.close();
            } catch (IOException ignored) {
            }
            broadcastAgainScan(1);
        }
    }

    private void readLoop(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int type = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                int index = type - ANSWER_BASE;
                if (index < 0 || index >= ANSWERS.size()) {
                    Logger.log(TAG, "unknown packet type:" + type);
                    continue;
                }
                String action = ANSWERS.get(index);
                if ("serverGrantAction".equals(action)) {
                    App.getInstance().setLoggedIn(true);
                }
                broadcastManager.sendBroadcast(toIntent(action, body));
                boolean declined = "serverDeclineAction".equals(action);
                if (declined) {
                    broadcastAgainScan(0);
                }
                // A declined or rejected login ends this connection.
                if (declined || "againScanAction".equals(action)) {
                    closeSocket(s);
                    return;
                }
            }
        } catch (IOException e) {
            Logger.log(TAG, "命令通道结束:" + e.toString());
        }
        // Still the live connection, so the receiver dropped it rather than this side.
        if (closeSocket(s)) {
            App.getInstance().setLoggedIn(false);
            broadcastAgainScan(1);
        }
    }

    /**
     * Closes s if it is the live connection.
     *
     * @return whether it was
     */
    private synchronized boolean closeSocket(Socket s) {
        if (s == null || s != socket) {
            return false;
        }
        socket = null;
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void write(byte[] data) {
        Socket s = socket;
        if (s == null) {
            Logger.log(TAG, "未连接，丢弃数据");
            return;
        }
        try {
            OutputStream os = s.getOutputStream();
            os.write(data);
            os.flush();
        } catch (IOException e) {
            Logger.log(TAG, "发送数据异常:" + e.toString());
        }
    }

    private void broadcastAgainScan(int code) {
        Intent intent = new Intent("againScanAction");
        intent.putExtra("code", code);
        broadcastManager.sendBroadcast(intent);
    }

    private static byte[] requestPacket(Intent intent) {
        byte[] body = new byte[0];
        Bundle extras = intent.getExtras();
        if (extras != null) {
            JsonObject json = new JsonObject();
            Gson gson = new Gson();
            for (String key : extras.keySet()) {
                json.add(key, gson.toJsonTree(extras.get(key)));
            }
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        }
        int type = REQUEST_BASE + REQUESTS.indexOf(intent.getAction());
        return ByteUtils.concat(ByteUtils.intToBytes(type), ByteUtils.intToBytes(body.length), body);
    }

    private static Intent toIntent(String action, byte[] body) {
        Intent intent = new Intent(action);
        if (body.length == 0) {
            return intent;
        }
        JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> member : json.entrySet()) {
            JsonPrimitive value = member.getValue().getAsJsonPrimitive();
            if (value.isBoolean()) {
                intent.putExtra(member.getKey(), value.getAsBoolean());
            } else if (value.isNumber()) {
                intent.putExtra(member.getKey(), value.getAsInt());
            } else {
                intent.putExtra(member.getKey(), value.getAsString());
            }
        }
        return intent;
    }

    /**
     * Sends the photos PhotoActivity put in App's photoPaths over its file socket; the socket
     * broadcasts hideWaitDialog when done.
     */
    private void sendPhotos() {
        broadcastManager.sendBroadcast(new Intent("showWaitDialog"));
        TcpSocket fileSocket = App.getInstance().getFileSocket();
        List<String> paths = App.getInstance().getPhotoPaths();
        if (fileSocket == null || paths == null) {
            // Without the success extra the screen shows the failure toast.
            broadcastManager.sendBroadcast(new Intent("hideWaitDialog"));
            return;
        }
        fileSocket.sendFiles(paths);
    }

    /**
     * Sends one document with the same header TcpSocket writes for each photo.
     */
    private void sendDocument(FileInfo info) {
        broadcastManager.sendBroadcast(new Intent("showWaitDialog"));
        TcpSocket fileSocket = App.getInstance().getFileSocket();
        if (fileSocket == null || info == null) {
            broadcastManager.sendBroadcast(new Intent("hideWaitDialog"));
            return;
        }
        File file = new File(info.getFilePath());
        fileSocket.sendFileAsync(TcpSocket.fileHeader(file), file);
    }
}
