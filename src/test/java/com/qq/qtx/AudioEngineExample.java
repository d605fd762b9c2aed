package com.qq.qtx;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * An app's use of the library, under Robolectric as the host: it plays a 215.4 s file as the
 * stream of channel 4. Run with: mvn -B test -Dtest=AudioEngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineExample {
    @Test
    public void playStream() {
        // The host's part: the application context, logs to stdout, the file's duration.
        Context app = RuntimeEnvironment.getApplication();
        ShadowLog.stream = System.out;
        String song = "/sdcard/music/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(215400, 0));

        AudioEngine engine = AudioEngine.GetInstance(app);
        System.out.println("Initial: " + engine.Initial(app));
        System.out.println("SetAudioFormat: " + engine.SetAudioFormat(16000, 1));
        System.out.println("PlayMp3(song, 4): " + engine.PlayMp3(song, 4));
        System.out.println("stream length (s): " + engine.Invoke(AudioEngine.InvokCmd_GetStreamLen, 0, 0, null));
        System.out.println("PlayMp3(null, 4): " + engine.PlayMp3(null, 4));
        System.out.println("status: " + engine.Invoke(AudioEngine.InvokCmd_GetStatus, 0, 0, null));
        System.out.println("PauseChannel(4): " + engine.PauseChannel(4));
        System.out.println("StopMp3Play(4): " + engine.StopMp3Play(4));
        System.out.println("Uninitial: " + engine.Uninitial());
    }
}
