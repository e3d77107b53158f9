/*
 * Wraps one TCP client connection, opened by the constructor, and moves raw bytes and whole files
 * over it. send writes on the caller's thread and throws on failure. sendAsync, sendFiles and
 * sendFileAsync hand the work to the ThreadPoolManager pool and only log failures. The file
 * transfers write a header and then the file content, and report the end through a local
 * "hideWaitDialog" broadcast whose "success" extra is 1 only on success. close drops the socket,
 * so later writes are skipped.
 */
package com.galbetro.totalcontrol.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galbetro.totalcontrol.imaging.ByteUtils;
import com.galbetro.totalcontrol.imaging.Logger;
import com.galbetro.totalcontrol.imaging.ThreadPoolManager;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

public class TcpSocket {

    /**
     * Set in the constructor and cleared by close; each write and read checks it for null first.
     */
    private Socket socket;
    private Context context;

    /**
     * Connects before returning, so the constructor throws if the host does not answer within 3000
     * ms. Nagle is turned off so small writes go out at once, and any read that waits 20000 ms
     * with no data throws SocketTimeoutException.
     */
    public TcpSocket(Context context, String host, int port) throws IOException {
        this.context = context;
        socket = new Socket();
        InetSocketAddress endPoint = new InetSocketAddress(host, port);
        socket.connect(endPoint, 3000);
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        socket.setSoTimeout(20000);
    }

    /**
     * Null or empty data is dropped here, so no pool task is queued; the write runs later on a
     * pool thread.
     */
    public void sendAsync(final byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> write(data));
    }

    private void write(byte[] data) {
        try {
            if (socket != null) {
                OutputStream os = socket.getOutputStream();
                os.write(data);
                os.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log("TcpSocket", "发送数据异常:" + e.toString());
        }
    }

    /**
     * Blocks until exactly size bytes have arrived, looping because one stream read may return
     * fewer: size 8 with a first read of 3 asks for 5 more at offset 3. End of stream at any point
     * throws EOFException, and size 0 returns an empty array.
     */
    public byte[] read(int size) throws IOException {
        byte[] data = new byte[size];
        if (socket != null && socket.isConnected() && !socket.isClosed() && !socket.isInputShutdown()) {
            InputStream is = socket.getInputStream();
            if (is == null) {
                throw new SocketException("socket inputStream is null.");
            }
            int read = is.read(data, 0, data.length);
            if (read < 0) {
                throw new EOFException("socket stream ended.");
            }
            if (read > 0) {
                while (read != size) {
                    int count = is.read(data, read, size - read);
                    if (count < 0) {
                        throw new EOFException("socket stream ended.");
                    }
                    read += count;
                }
            }
        }
        return data;
    }

    /**
     * Null data or a closed instance makes this a no-op; otherwise any IOException reaches the
     * caller.
     */
    public void send(byte[] data) throws IOException {
        if (socket != null && data != null) {
            OutputStream os = socket.getOutputStream();
            os.write(data);
            os.flush();
        }
    }

    public void sendFiles(final List<String> filePathList) {
        ThreadPoolManager.getInstance().execute(() -> transferFiles(filePathList));

    }

    /**
     * Writes each file's header and then its content in 5 KB chunks, in list order, so the
     * receiver sees header, content, header, content back to back. The first failure stops the
     * remaining files and sends the broadcast without the success extra. A null socket sends no
     * broadcast at all.
     */
    private void transferFiles(List<String> filePathList) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        try {
            if (socket != null) {
                OutputStream os = socket.getOutputStream();
                for (String filePath : filePathList) {
                    File file = new File(filePath);
                    byte[] send = fileHeader(file);
                    os.write(send);
                    os.flush();
                    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                        byte[] bytes = new byte[5 * 1024];
                        int read;
                        while ((read = in.read(bytes)) != -1) {
                            os.write(bytes, 0, read);
                        }
                        os.flush();
                    }
                }
                intent.setAction("hideWaitDialog");
                intent.putExtra("success", 1);
                manager.sendBroadcast(intent);
            }
        } catch (Exception e) {
            intent.setAction("hideWaitDialog");
            manager.sendBroadcast(intent);
            e.printStackTrace();
            Logger.log("TcpSocket", "发送数据失败:" + e.toString());
        }
    }

    /**
     * The header in front of each file's bytes: type 1, name length, name, size-text length, size
     * as decimal text.
     */
    static byte[] fileHeader(File file) {
        // For a 1234-byte file "a.txt" the fields are 1, 5, the five name bytes, 4 and the text
        // "1234". The size travels as text, so its length field tells the receiver where the
        // content starts.
        byte[] nameByte = file.getName().getBytes();
        byte[] nameSize = ByteUtils.intToBytes(nameByte.length);
        byte[] sizeText = String.valueOf(file.length()).getBytes();
        byte[] sizeTextLength = ByteUtils.intToBytes(sizeText.length);
        return ByteUtils.concat(ByteUtils.intToBytes(1), nameSize, nameByte, sizeTextLength, sizeText);
    }

    /**
     * Unlike sendFiles, the caller supplies the header and it is written unchanged; a null header
     * or file makes the task do nothing and send no broadcast.
     */
    public void sendFileAsync(final byte[] header, final File file) {
        ThreadPoolManager.getInstance().execute(() -> sendFile(header, file));
    }

    private void sendFile(byte[] header, File file) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        if (header != null && file != null) {
            try {
                if (socket != null) {
                    OutputStream os = socket.getOutputStream();
                    os.write(header);
                    os.flush();
                    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                        byte[] bytes = new byte[8 * 1024];
                        int read;
                        while ((read = in.read(bytes)) != -1){
                            os.write(bytes, 0, read);
                        }
                        os.flush();
                    }
                    intent.setAction("hideWaitDialog");
                    intent.putExtra("success", 1);
                    manager.sendBroadcast(intent);
                }
            } catch (IOException e) {
                intent.setAction("hideWaitDialog");
                manager.sendBroadcast(intent);
                e.printStackTrace();
                Logger.log("TcpSocket", "发送数据失败:" + e.toString());
            }

        }
    }

    /**
     * Closes the socket and sets the field to null, so later sends and file transfers skip their
     * writes; a second call does nothing.
     */
    public void close() {
        if (socket != null) {
            try {
                if (socket.isInputShutdown()) {
                    socket.shutdownInput();
                }
                if (socket.isOutputShutdown()) {
                    socket.shutdownOutput();
                }
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
