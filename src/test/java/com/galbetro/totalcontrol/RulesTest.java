package com.galbetro.totalcontrol;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galbetro.totalcontrol.adapters.AlbumAdapter;
import com.galbetro.totalcontrol.adapters.MainAdapter;
import com.galbetro.totalcontrol.entitys.PhotoFile;
import com.galbetro.totalcontrol.imaging.YuvRotator;
import com.galbetro.totalcontrol.media.MediaRegistry;
import com.galbetro.totalcontrol.services.TcpSocket;
import com.zentelor.core.Headers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The rules the screens rest on: the photo picker's cap, the grid's click position, reads from the
 * file socket, header keys, the media registry's root item and the camera frames' rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final FrameLayout parent = new FrameLayout(Phone.app());

    /**
     * Binds the adapter's row at position and clicks it (or its icon).
     */
    private void clickRow(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int position, int clickedId) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        (clickedId == 0 ? holder.itemView : holder.itemView.findViewById(clickedId)).performClick();
    }

    @Test
    public void photoPicksStopAtTheCapAndAreCountedInTheSendText() {
        TextView sendText = new TextView(Phone.app());
        AlbumAdapter album = new AlbumAdapter(sendText, 2);
        PhotoFile day = new PhotoFile();
        day.setDate("2026年12月16日");
        day.setPhotoPaths(new ArrayList<>(Arrays.asList("/a.jpg", "/b.jpg", "/c.jpg")));
        album.setPhotoFiles(Collections.singletonList(day));
        // Row 0 is the date header; the photos follow.
        clickRow(album, 1, R.id.photo_item_icon_img);
        clickRow(album, 2, R.id.photo_item_icon_img);
        assertEquals("Send 2/2", sendText.getText().toString());

        clickRow(album, 3, R.id.photo_item_icon_img);
        assertEquals("You can pick at most 2 photos", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("/a.jpg", "/b.jpg"), album.getSelectedPaths());

        clickRow(album, 1, R.id.photo_item_icon_img);
        assertEquals("Send 1/2", sendText.getText().toString());

        album.resetWithLimit(0);
        clickRow(album, 2, R.id.photo_item_icon_img);
        assertEquals(Phone.app().getString(R.string.full_photo), ShadowToast.getTextOfLatestToast());
        assertTrue(album.getSelectedPaths().isEmpty());
    }

    @Test
    public void aGridClickGivesItsPosition() {
        MainAdapter grid = new MainAdapter(new int[]{R.drawable.desktop_bg_selector, R.drawable.camera_bg_selector,
                R.drawable.audio_video_bg_selector, R.drawable.photo_bg_selector, R.drawable.file_bg_selector,
                R.drawable.mouse_bg_selector});
        List<Object> clicked = new ArrayList<>();
        grid.setOnItemClickListener(clicked::add);
        clickRow(grid, 4, 0);
        assertEquals(Collections.singletonList(4), clicked);
    }

    @Test
    public void aStreamThatEndsEarlyFailsTheRead() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TcpSocket socket = new TcpSocket(Phone.app(), InetAddress.getLoopbackAddress().getHostAddress(),
                    server.getLocalPort());
            try (Socket peer = server.accept()) {
                peer.getOutputStream().write(new byte[]{1, 2});
            }
            assertThrows(EOFException.class, () -> socket.read(4));
            socket.close();
        }
    }

    @Test
    public void headerKeysIgnoreCase() {
        Headers headers = new Headers();
        headers.addValue("content-TYPE", "audio/mpeg");
        headers.addValue("Content-Type", "audio/mp3");
        assertEquals("audio/mpeg", headers.getFirstValue("CONTENT-type"));
        assertEquals(Arrays.asList("audio/mpeg", "audio/mp3"), headers.get("content-type"));
        assertTrue(headers.containsKey("CONTENT-TYPE"));
        assertEquals(Collections.singleton("Content-type"), headers.keySet());
    }

    @Test
    public void theMediaRegistryHoldsTheRootItem() {
        assertTrue(MediaRegistry.hasItem("0"));
        assertNull(MediaRegistry.getItem("0").getUrl());
        assertNull(MediaRegistry.getItem("1"));
    }

    @Test
    public void cameraFramesTurnWithTheScreen() {
        // A 4x2 frame: luma rows 1 2 3 4 / 5 6 7 8, then one row of chroma pairs (9,10) (11,12).
        byte[] frame = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        byte[] turned = new byte[frame.length];
        YuvRotator.rotateYuv(frame, turned, 4, 2, 90);
        assertArrayEquals(new byte[]{5, 1, 6, 2, 7, 3, 8, 4, 9, 10, 11, 12}, turned);
        YuvRotator.rotateYuv(frame, turned, 4, 2, 180);
        assertArrayEquals(new byte[]{8, 7, 6, 5, 4, 3, 2, 1, 11, 12, 9, 10}, turned);
        YuvRotator.rotateYuv(frame, turned, 4, 2, 270);
        assertArrayEquals(new byte[]{4, 8, 3, 7, 2, 6, 1, 5, 11, 12, 9, 10}, turned);
        YuvRotator.rotateYuv(frame, turned, 4, 2, 0);
        assertArrayEquals(frame, turned);
    }
}
