package com.galbetro.totalcontrol;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galbetro.totalcontrol.activitys.AudioVideoActivity;
import com.galbetro.totalcontrol.activitys.MainActivity;
import com.galbetro.totalcontrol.activitys.PlayActivity;
import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.media.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio and video played on the receiver: the phone's MediaServer serves the file the link names,
 * and PlayActivity's controls go both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @After
    public void shutDown() {
        Phone.shutDown();
    }

    private static HttpURLConnection get(File file) throws Exception {
        URL link = new URL("http://127.0.0.1:8194/" + URLEncoder.encode(file.getAbsolutePath(), "UTF-8"));
        return (HttpURLConnection) link.openConnection();
    }

    @Test
    public void theMediaServerServesAFilesBytesOr404() throws Exception {
        File song = Phone.makeFile("my song.mp3", 70_000);
        MediaServer server = new MediaServer(8194);
        try {
            HttpURLConnection found = get(song);
            assertEquals(200, found.getResponseCode());
            assertEquals(70_000, found.getContentLengthLong());
            try (InputStream body = found.getInputStream()) {
                assertArrayEquals(java.nio.file.Files.readAllBytes(song.toPath()), body.readAllBytes());
            }
            assertEquals(404, get(new File(song.getParentFile(), "missing.mp3")).getResponseCode());
        } finally {
            server.close();
        }
    }

    @Test
    public void tappedMediaIsFetchedAndPlayFollowsTheReceiver() throws Exception {
        MediaStoreProvider.install();
        File clip = Phone.makeFile("clip.mp4", 90_000);
        File song = Phone.makeFile("song.mp3", 60_000);
        MediaStoreProvider.add("video", clip, "video/mp4", 65_000);
        MediaStoreProvider.add("audio", song, "audio/mpeg", 200_000);
        MainActivity main = Phone.pair();
        main.onItemClick(2);
        Phone.waitFor("the audio/video screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        AudioVideoActivity screen = Phone.startNext(main);

        RecyclerView videos = screen.findViewById(R.id.fragment_video_audio_rv);
        Phone.waitFor("the video", () -> videos.getChildCount() == 2);
        videos.getChildAt(1).performClick();
        Phone.waitForReceiver("fetched 90000 bytes");
        Phone.assertSameBytes(clip, new File(Phone.receivedFiles, "clip.mp4"));
        shadowOf(screen).getNextStartedActivity();

        screen.findViewById(R.id.audio_rb).performClick();
        Phone.waitFor("the song", () -> {
            RecyclerView songs = screen.findViewById(R.id.fragment_video_audio_rv);
            return songs != videos && songs.getChildCount() == 2;
        });
        RecyclerView songs = screen.findViewById(R.id.fragment_video_audio_rv);
        songs.getChildAt(1).findViewById(R.id.document_item_transfer).performClick();
        Phone.waitForReceiver("fetched 60000 bytes");
        Phone.assertSameBytes(song, new File(Phone.receivedFiles, "song.mp3"));

        PlayActivity play = Phone.startNext(screen);
        assertEquals("song.mp3", ((TextView) play.findViewById(R.id.play_name_txt)).getText().toString());
        TextView time = play.findViewById(R.id.play_current_time_txt);
        ImageView pause = play.findViewById(R.id.play_pause_img);
        Phone.receiver().send("audioVideoProgressAction", "{\"progress\":\"95\"}");
        Phone.receiver().send("serverAudioVideoPauseAction", null);
        Phone.waitFor("the receiver's progress and pause", () -> "00:01:35".equals(time.getText().toString())
                && shadowOf(pause.getDrawable()).getCreatedFromResId() == R.drawable.icon_av_play);

        pause.performClick();
        Phone.waitForReceiver("request audioVideoPlayAction");
        SeekBar progress = play.findViewById(R.id.play_progress_sb);
        progress.setProgress(30);
        play.onStopTrackingTouch(progress);
        Phone.waitForReceiver("request sendAudioVideoProgressAction {\"progress\":30}");
    }

    private static int rows(AudioVideoActivity screen) {
        RecyclerView list = screen.findViewById(R.id.fragment_video_audio_rv);
        return list == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Scrolls the shown list's first page to its end, which loads the next page, and counts the
     * rows.
     */
    private static int rowsWithTheSecondPage(AudioVideoActivity screen) {
        // One date header, then 50 items.
        Phone.waitFor("the first page", () -> rows(screen) >= 51);
        RecyclerView list = screen.findViewById(R.id.fragment_video_audio_rv);
        list.scrollToPosition(50);
        Phone.waitFor("the second page", () -> rows(screen) > 51);
        Phone.idle();
        return rows(screen);
    }

    @Test
    public void theSecondPagesOfVideosAndSongsRepeatNone() throws Exception {
        MediaStoreProvider.install();
        for (int i = 0; i < 51; i++) {
            MediaStoreProvider.add("video", Phone.makeFile("clip" + i + ".mp4", 10), "video/mp4", 65_000);
            MediaStoreProvider.add("audio", Phone.makeFile("song" + i + ".mp3", 10), "audio/mpeg", 200_000);
        }
        // The newest video and song are of kinds the lists leave out, so the first pages pass over
        // them.
        File ringtone = Phone.makeFile("ring.wmv", 10);
        ringtone.setLastModified(System.currentTimeMillis() + 60_000);
        MediaStoreProvider.add("video", ringtone, "video/x-ms-wmv", 65_000);
        MediaStoreProvider.add("audio", Phone.makeFile("memo.amr", 10), "audio/amr", 200_000);
        Phone.setUp();
        AudioVideoActivity screen = Phone.start(AudioVideoActivity.class, new Intent());
        assertEquals(1 + 51, rowsWithTheSecondPage(screen));
        screen.findViewById(R.id.audio_rb).performClick();
        assertEquals(1 + 51, rowsWithTheSecondPage(screen));
    }

    @Test
    public void listsLeftWhileTheirQueriesRanShowEachItemOnceWhenBack() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.add("video", Phone.makeFile("clip.mp4", 10), "video/mp4", 65_000);
        MediaStoreProvider.add("audio", Phone.makeFile("song.mp3", 10), "audio/mpeg", 200_000);
        CountDownLatch videos = MediaStoreProvider.hold("video");
        CountDownLatch songs = MediaStoreProvider.hold("audio");
        Phone.setUp();
        AudioVideoActivity screen = Phone.start(AudioVideoActivity.class, new Intent());
        Phone.waitFor("the video query", () -> MediaStoreProvider.holding("video"));
        screen.findViewById(R.id.audio_rb).performClick();
        Phone.waitFor("the song query", () -> MediaStoreProvider.holding("audio"));
        screen.findViewById(R.id.video_rb).performClick();
        Phone.waitFor("the video", () -> rows(screen) == 2);
        // The first video query ends after its list was left.
        release(videos);
        assertEquals(2, rows(screen));

        screen.findViewById(R.id.audio_rb).performClick();
        Phone.waitFor("the song", () -> rows(screen) == 2);
        release(songs);
        assertEquals(2, rows(screen));
    }

    /**
     * Lets a held query go on, and gives what it sends time to reach the screen.
     */
    private static void release(CountDownLatch query) throws InterruptedException {
        query.countDown();
        Thread.sleep(300);
        Phone.idle();
    }

    @Test
    public void aRecreatedAudioVideoScreenShowsOneList() throws Exception {
        MediaStoreProvider.install();
        Phone.setUp();
        AudioVideoActivity screen = Phone.start(AudioVideoActivity.class, new Intent());
        Phone.waitFor("the media server", () -> App.getInstance().getMediaServer() != null);
        AudioVideoActivity again = Phone.recreate(screen);
        Phone.waitFor("the media server again", () -> App.getInstance().getMediaServer() != null);
        Phone.idle();
        long lists = again.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment.getId() == R.id.audio_video_fl).count();
        assertEquals(1, lists);
    }
}
