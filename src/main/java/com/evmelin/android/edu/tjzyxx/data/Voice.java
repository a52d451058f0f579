/*
 * Records microphone audio to a temporary file and plays audio files, keeping one MediaPlayer at a
 * time and tracking it with isPlaying. play acts as a toggle: a call during playback stops it
 * whatever path is given, and record stops playback first through play(""). Playback that
 * completes, is stopped or fails emits the invokeAction stop_voice event.
 */
package com.evmelin.android.edu.tjzyxx.data;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tjzyxx.Config;
import com.evmelin.android.edu.tjzyxx.Helper;

import java.io.File;
import java.io.IOException;

import net.himagic.android.utils.MagicContext;

public class Voice extends Cachable {
  private final String LOG_TAG = Config.APP_LOG_TAG;
  private final int SETTINGS_SAMPLE_RATE_IN_HZ = 8000;
  private final String SETTINGS_TEMP_FILE = "recording.mp3";

  private MediaRecorder mediaRecorder;
  private MediaPlayer player;
  private Context context;
  private MagicContext magicContext;
  private boolean isPlaying;

  public Voice(Context context) {
    super(context);
    isPlaying = false;
    setCachePath("/sdcard/com.evmelin.android.edu.tjzyxx/voice/cache/");
    this.context = context;
    magicContext = new MagicContext(context);
    magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
  }

  /**
   * MediaRecorder.getMaxAmplitude gives the peak since the previous call, so polling yields the
   * level per interval; it is 0 before any recording.
   */
  public double getAmplitude() {
    double val = 0;
    if(mediaRecorder != null)
      val = mediaRecorder.getMaxAmplitude();
    return val;
  }

  /**
   * A recorder that never started throws here, and the error is only printed.
   */
  public void stop() {
    try {
      mediaRecorder.stop();
      mediaRecorder.release();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * When nothing is playing, an empty path only emits the stopped event.
   */
  public void play(String path) {
    Log.d(Config.APP_LOG_TAG, "To play " + path + " isPlaying:" + isPlaying);
    if(isPlaying) {
      if(player != null && player.isPlaying()) {
        player.stop();
        player.release();
        broadcastPlayerStopped();
      }
      isPlaying = false;
    }
    else if(!TextUtils.isEmpty(path)) {
      try {
        player = new MediaPlayer();
        File file = new File(path);
        player.setDataSource(file.getAbsolutePath());
        player.prepare();
        player.start();
        isPlaying = true;

        // Releasing the player and clearing isPlaying on completion makes the next play call start
        // a new player instead of stopping.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
          @Override
          public void onCompletion(MediaPlayer mp) {
            Log.d(Config.APP_LOG_TAG, "onCompletion");
            broadcastPlayerStopped();
            player.release();
            isPlaying = false;
          }
        });
      } catch (Exception ex) {
        // Any playback error releases the player and still sends the stopped event so the UI can
        // reset.
        if(player != null)
          player.release();
        broadcastPlayerStopped();
        isPlaying = false;
        ex.printStackTrace();
      }
    }
    else
      broadcastPlayerStopped();
  }

  private void broadcastPlayerStopped() {
    Helper.emitAppEvent(context, "invokeAction", "stop_voice");
  }

  /**
   * Returns true only once the recorder has started. An empty temp path returns false without
   * touching playback.
   */
  public boolean record() {
    boolean result = false;
    String voiceFile = this.getRecordTempFile();
    if(!TextUtils.isEmpty(voiceFile)) {
      if(isPlaying)
        play("");
      try {
        // The recorder calls must run in this order: source, format, encoder, rate, file, prepare,
        // start. Any error leaves result false. stop() releases the recorder, so each recording
        // takes a new one.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioSamplingRate(SETTINGS_SAMPLE_RATE_IN_HZ);
        mediaRecorder.setOutputFile(voiceFile);
        mediaRecorder.prepare();
        mediaRecorder.start();
        result = true;
      } catch (IllegalStateException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    return result;
  }

  /**
   * The file name is appended to getSDCardPath with no separator added; an empty or null path is
   * returned as is, which record treats as failure.
   */
  public String getRecordTempFile() {
    String path = getSDCardPath();
    if(!TextUtils.isEmpty(path))
      path = path + SETTINGS_TEMP_FILE;
    return path;
  }
}
