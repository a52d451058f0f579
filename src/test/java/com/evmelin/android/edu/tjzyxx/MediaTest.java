/*
 * Robolectric tests for Voice and Video. They check that recording only works while external
 * storage is mounted, that each record after a stop gets a fresh recorder, that play toggles and
 * announces every stop as an invokeAction event, and which URLs count as streams. recorder reads
 * Voice's private mediaRecorder field by reflection, so renaming that field breaks these tests.
 */
package com.evmelin.android.edu.tjzyxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.evmelin.android.edu.tjzyxx.data.Video;
import com.evmelin.android.edu.tjzyxx.data.Voice;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends TestSupport {

    MediaRecorder recorder(Voice voice) throws Exception {
        Field field = Voice.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(voice);
    }

    long stopEvents() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first delivers queued broadcasts; the count covers every stop_voice event since
        // the test began, because the broadcast list is never cleared.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> Helper.APP_EVENT_ACTION.equals(i.getAction())
                && "invokeAction".equals(i.getStringExtra(Helper.APP_EVENT_NAME))
                && "stop_voice".equals(i.getStringArrayExtra(Helper.APP_EVENT_ARGS)[0])).count();
    }

    @Test
    public void recordsToTheCacheAndAgainAfterStop() throws Exception {
        // Storage is not yet mounted here, so there is no temp path and record fails.
        assertEquals("", new Voice(app).getRecordTempFile());
        assertFalse(new Voice(app).record());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Voice voice = new Voice(app);
        String path = voice.getRecordTempFile();
        // Once mounted, the recording goes to recording.mp3 in the voice/cache folder under the
        // package name, and that folder must already exist.
        assertTrue(path.endsWith("/com.evmelin.android.edu.tjzyxx/voice/cache/recording.mp3"));
        assertTrue(new File(path).getParentFile().isDirectory());

        assertTrue(voice.record());
        MediaRecorder first = recorder(voice);
        assertEquals(path, shadowOf(first).getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(first).getState());
        // The shadow recorder reports zero amplitude.
        assertEquals(0.0, voice.getAmplitude(), 0);
        voice.stop();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());

        // A record after stop must build a new recorder, since the first one is released.
        assertTrue(voice.record());
        assertNotSame(first, recorder(voice));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder(voice)).getState());
    }

    @Test
    public void playTogglesAndEveryStopIsAnnounced() throws Exception {
        String clip = new File(app.getCacheDir(), "clip.mp3").getAbsolutePath();
        // Registers a 1000 ms clip so the shadow player can prepare and complete it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Voice voice = new Voice(app);

        voice.play(clip);
        assertEquals(0, stopEvents());
        // The second play of the same clip stops it and announces one stop.
        voice.play(clip);
        assertEquals(1, stopEvents());
        voice.play(clip);
        // Idling 1100 ms runs past the 1000 ms clip, so completion counts as the second stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, stopEvents());
        // A missing file and an empty path each count as a stop too.
        voice.play(new File(app.getCacheDir(), "missing.mp3").getAbsolutePath());
        assertEquals(3, stopEvents());
        voice.play("");
        assertEquals(4, stopEvents());
    }

    @Test
    public void onlyHttpFilesAreNotStreams() {
        Video video = new Video(app);
        // An http file with an extension, even upper-case .MP4, or with no extension is not a
        // stream; an m3u8 playlist with a query, an rtmp URL and "" are streams.
        assertFalse(video.isStreamVideo("https://school.example/lessons/intro.MP4"));
        assertFalse(video.isStreamVideo("http://school.example/lessons/intro"));
        assertTrue(video.isStreamVideo("https://school.example/live/class.m3u8?token=1"));
        assertTrue(video.isStreamVideo("rtmp://school.example/live/class"));
        assertTrue(video.isStreamVideo(""));
    }
}
