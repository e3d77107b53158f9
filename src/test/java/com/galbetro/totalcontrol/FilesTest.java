package com.galbetro.totalcontrol;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galbetro.totalcontrol.activitys.DocumentActivity;
import com.galbetro.totalcontrol.activitys.MainActivity;
import com.galbetro.totalcontrol.activitys.PhotoActivity;
import com.galbetro.totalcontrol.app.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photos and documents from the phone's media store to the receiver stand-in's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Before
    public void mediaStore() {
        MediaStoreProvider.install();
    }

    @After
    public void shutDown() {
        Phone.shutDown();
    }

    private static void pick(RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.photo_item_icon_img).performClick();
    }

    @Test
    public void chosenPhotosArriveAndAPickPastTheLimitIsRefused() throws Exception {
        File[] photos = {Phone.makeFile("a.png", 40_000), Phone.makeFile("b.png", 50_000), Phone.makeFile("c.png", 60_000)};
        for (File photo : photos) {
            MediaStoreProvider.add("images", photo, "image/png", 0);
        }
        MainActivity main = Phone.pair("--photo-limit=2");
        main.onItemClick(3);
        Phone.waitFor("the photo screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        PhotoActivity screen = Phone.startNext(main);
        RecyclerView list = screen.findViewById(R.id.photo_rv);
        Phone.waitFor("the photos and the file socket",
                () -> list.getChildCount() == 4 && App.getInstance().getFileSocket() != null);

        // Row 0 is the date header.
        pick(list, 1);
        pick(list, 2);
        TextView send = screen.findViewById(R.id.photo_send_txt);
        assertEquals("Send 2/2", send.getText().toString());
        pick(list, 3);
        assertEquals("You can pick at most 2 photos", ShadowToast.getTextOfLatestToast());

        send.performClick();
        Phone.waitForToast(R.string.send_photo_success);
        Phone.waitFor("two files", () -> Phone.receiverOutput().split("file ").length == 3);
        File[] received = Phone.receivedFiles.listFiles();
        assertEquals(2, received.length);
        for (File file : received) {
            Phone.assertSameBytes(source(photos, file.getName()), file);
        }

        main.onItemClick(3);
        Phone.waitForToast(R.string.full_photo);
    }

    private static File source(File[] photos, String name) {
        for (File photo : photos) {
            if (photo.getName().equals(name)) {
                return photo;
            }
        }
        throw new AssertionError("not sent: " + name);
    }

    @Test
    public void aTappedDocumentArrives() throws Exception {
        File report = Phone.makeFile("report.docx", 30_000);
        MediaStoreProvider.add(null, report, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", 0);
        MainActivity main = Phone.pair();
        main.onItemClick(4);
        Phone.waitFor("the document screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        DocumentActivity screen = Phone.startNext(main);
        RecyclerView list = screen.findViewById(R.id.document_rv);
        Phone.waitFor("the document and the file socket",
                () -> list.getChildCount() == 2 && App.getInstance().getFileSocket() != null);

        list.getChildAt(1).findViewById(R.id.document_item_transfer).performClick();
        Phone.waitForToast(R.string.file_upload_success);
        Phone.waitForReceiver("file report.docx 30000 bytes");
        Phone.assertSameBytes(report, new File(Phone.receivedFiles, "report.docx"));
    }

    @Test
    public void theSecondPageOfDocumentsRepeatsNone() throws Exception {
        for (int i = 0; i < 51; i++) {
            MediaStoreProvider.add(null, Phone.makeFile("notes" + i + ".txt", 10), "text/plain", 0);
        }
        // The newest document is empty, so the first page passes over it.
        File empty = Phone.makeFile("empty.txt", 0);
        empty.setLastModified(System.currentTimeMillis() + 60_000);
        MediaStoreProvider.add(null, empty, "text/plain", 0);
        Phone.setUp();
        DocumentActivity screen = Phone.start(DocumentActivity.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.document_rv);
        // One date header, then 50 documents.
        Phone.waitFor("the first page", () -> list.getAdapter().getItemCount() >= 51);
        list.scrollToPosition(50);
        Phone.waitFor("the second page", () -> list.getAdapter().getItemCount() > 51);
        Phone.idle();
        assertEquals(1 + 51, list.getAdapter().getItemCount());
    }

    @Test
    public void sendingWithoutAFileSocketFails() throws Exception {
        MediaStoreProvider.add("images", Phone.makeFile("a.png", 1000), "image/png", 0);
        Phone.setUp();
        Phone.launch();
        PhotoActivity screen = Phone.start(PhotoActivity.class, new Intent().putExtra("photoNumKey", 1));
        RecyclerView list = screen.findViewById(R.id.photo_rv);
        Phone.waitFor("the photo", () -> list.getChildCount() == 2);
        pick(list, 1);
        screen.findViewById(R.id.photo_send_txt).performClick();
        Phone.waitForToast(R.string.send_photo_fail);
    }
}
