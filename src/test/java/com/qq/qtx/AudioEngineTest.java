/*
 * Drives AudioEngine through each public job and checks two sides. One side is the calls that
 * reach NativeMethod, read back from the lines it logs under that tag. The other is the effects on
 * the Android host, read from Robolectric shadows and from engine fields taken by reflection.
 * setUp fetches the shared instance and initialises it. tearDown resets the mode, stops channels 0
 * through 4, turns loop render off, then stops and uninitialises, so the next test again finds a
 * freshly initialised engine. The broadcast and call-state helpers idle the main looper
 * afterwards, because only then are those events delivered to the engine.
 */
package com.qq.qtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of AudioEngine as an app calls them. What reaches the native engine is read from the
 * stand-in's "NativeMethod" log lines, what reaches the host from Robolectric's shadows.
 * AudioEngine is one instance per process, so each test leaves it as it found it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    private static final String SONG = "/sdcard/music/song.mp3";
    private static final String EFFECT = "/sdcard/fx/boom.wav";

    private Application app;
    private AudioEngine engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = AudioEngine.GetInstance(app);
        // A second Initial without an Uninitial in between returns -1, so a test that
        // uninitialises must call Initial again itself.
        assertEquals(0, engine.Initial(app));
    }

    @After
    public void tearDown() {
        // Resets the mode first, so that GAME_PLAY's half stream volume and FAST_GAME_PLAY's
        // pooled effects do not carry into the next test.
        engine.Invoke(AudioEngine.InvokCmd_SetMode, 0, 0, null);
        // Channels 0..3 are music and 4 is the stream, so this loop clears every channel a test
        // may have used.
        for (int channel = 0; channel <= 4; channel++) {
            engine.StopMp3Play(channel);
        }
        engine.EnableLoopRender(false);
        engine.Stop();
        engine.Uninitial();
    }

    /**
     * Returns the messages in logged order. Tests that compare the whole list call
     * ShadowLog.clear() first, so that setUp's lines drop out.
     */
    private static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeMethod")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Checks membership only, so order and extra calls don't matter. On failure the message lists
     * every call seen.
     */
    private static void assertReached(String... expected) {
        for (String call : expected) {
            assertTrue(call + " in " + calls(), calls().contains(call));
        }
    }

    private static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int invoke(int nCmd, int nParam1, int nParam2) {
        return engine.Invoke(nCmd, nParam1, nParam2, null);
    }

    private int status() {
        return invoke(AudioEngine.InvokCmd_GetStatus, 0, 0);
    }

    /**
     * Reads the engine's private stream player by field name, so a renamed field breaks these
     * tests at run time, not at compile time.
     */
    private MediaPlayer urlPlayer() {
        return ReflectionHelpers.getField(engine, "mAudioUrlPlayer");
    }

    /**
     * In FAST_GAME_PLAY, PlayMp3 returns an audio session id. This finds the pooled player whose
     * session matches it.
     */
    private MediaPlayer pooledPlayer(int nSessionId) {
        for (MediaPlayer player : ReflectionHelpers.<MediaPlayer[]>getField(engine, "mLocalFilePlayer")) {
            if (player.getAudioSessionId() == nSessionId) {
                return player;
            }
        }
        throw new AssertionError("no pooled player has session " + nSessionId);
    }

    /** Registers the file with the host's media player, then opens and starts it on channel 4. */
    private void startStream(String file, int durationMs) {
        // The media info must be registered before PlayMp3, so the shadow player knows the source
        // and its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Opening a stream returns 100, not 0. The length then comes back in whole seconds, e.g.
        // 215400 ms gives 215.
        assertEquals(100, engine.PlayMp3(file, 4));
        assertEquals(durationMs / 1000, invoke(AudioEngine.InvokCmd_GetStreamLen, 0, 0));
        // A null file name resumes the opened stream and returns 0.
        assertEquals(0, engine.PlayMp3(null, 4));
        assertEquals(AudioEngine.MediaPlayPlaying, status());
    }

    private void plugHeadset(int state) {
        // In the plug broadcast, state 1 means plugged and 0 unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idleMainLooper();
    }

    private void setCallState(int state) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
        idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, 10 ms apart, for about 3 s in all, because the checked work runs
        // on the engine's own threads. The final assert fails the test if the condition is still
        // false after that.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Job 1: set up and tear down

    @Test
    public void initialLoadsTheEngineAndUninitialUnloadsIt() {
        // GetInstance hands back the same object on each call.
        assertSame(engine, AudioEngine.GetInstance(app));
        assertReached("LoadModule()");
        assertEquals(0, engine.Uninitial());
        assertReached("UnloadModule()");
    }

    @Test
    public void initialRefusesANullContextAndARepeatUntilUninitial() {
        // A repeat Initial gives -1, and so does a null context even after Uninitial. A real
        // context then succeeds again.
        assertEquals(-1, engine.Initial(app));
        engine.Uninitial();
        assertEquals(-1, engine.Initial(null));
        assertEquals(0, engine.Initial(app));
    }

    // Job 2: start and stop

    @Test
    public void startResetsTheEngineOnceAndStopStopsIt() {
        // Cleared so that only Start's and Stop's own calls are compared.
        ShadowLog.clear();
        engine.Start();
        // The second Start adds nothing. The first one resets the engine with Stop before Start.
        engine.Start();
        assertEquals(List.of("Stop()", "Start()"), calls());
        engine.Stop();
        assertEquals(List.of("Stop()", "Start()", "Stop()"), calls());
    }

    // Job 3: Java capture and playout on API 8 and lower

    @Test
    public void oldApiRecordsOnDeviceZeroAndPlaysThroughAllFour() throws InterruptedException {
        AtomicBoolean toneHeard = new AtomicBoolean();
        // Sets the flag when any nonzero byte reaches an AudioTrack. compareAndSet from false
        // keeps it true once set.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            for (byte b : data) {
                toneHeard.compareAndSet(false, b != 0);
            }
        };
        // The real level is saved and restored in finally, so the forced level 8 does not outlast
        // this test.
        int sdk = Build.VERSION.SDK_INT;
        // Initial is rerun under level 8 so that it registers the Java devices with the engine.
        engine.Uninitial();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 8);
        try {
            assertEquals(0, engine.Initial(app));
            for (int i = 0; i < 4; i++) {
                int index = i;
                // Expects one registration per index 0..3. The device part of the line is an
                // object string, so only the trailing index is matched.
                assertTrue(calls().stream().anyMatch(c -> c.startsWith("SetAudioDeviceAndroid(") && c.endsWith(", " + index + ")")));
            }
            // A tone at half of full scale.
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                    // Each little-endian 16-bit sample becomes 0x4000 = 16384. The volume then
                    // reads 16384 * 100 / 32768 = 50.
                    for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                        audioData[i] = 0;
                        audioData[i + 1] = 0x40;
                    }
                    return sizeInBytes;
                }
            });
            ShadowAudioTrack.addAudioDataListener(listener);
            engine.EnableLoopRender(true);
            engine.Start();
            // Capture runs on the engine's thread, so the test waits until a recorded frame has
            // reached the engine.
            waitFor(() -> engine.GetMicVolume() == 50);
            // With loop render on, the recorded tone comes back through playout, so nonzero bytes
            // reach a track.
            waitFor(toneHeard::get);
            engine.Stop();
            List<String> messages = new ArrayList<>();
            ShadowLog.getLogsForTag("AudioEngine").forEach(item -> messages.add(item.msg));
            // Both Java loops must reach their closing log lines once Stop returns.
            assertTrue(messages.contains("After Recording!"));
            assertTrue(messages.contains("After Rendering!"));
            // A stopped engine keeps its Java threads stopped when the format changes.
            engine.SetAudioFormat(16000, 1);
            // While the engine is stopped, a format change leaves no capture thread behind.
            assertNull(ReflectionHelpers.getField(engine, "threadCapture"));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    // Job 4: voice switches

    @Test
    public void voiceSwitchesReachTheEngine() {
        engine.EnableAEC(true);
        engine.EnableNS(false);
        engine.EnableVAD(true);
        engine.EnableMic(false);
        engine.EnableLoopRender(true);
        assertReached("EnableAEC(true)", "EnableNS(false)", "EnableVAD(true)", "EnableMic(false)", "EnableLoopRender(true)");
    }

    // Job 5: speaker and mic testing

    @Test
    public void testingAudioReachesTheEngine() {
        assertEquals(0, engine.PlayTestingAudio(new byte[640], 640));
        assertEquals(0, engine.StopTestingAudio());
        int volume = engine.GetMicVolume();
        // The mic volume is on a 0..100 scale.
        assertTrue(volume >= 0 && volume <= 100);
        assertReached("PlayTestingAudio(byte[640], 640)", "StopTestingAudio()", "GetMicVolume()");
    }

    // Job 6: voice over the network

    @Test
    public void networkVoiceReachesTheEngine() {
        // toString is overridden so that the sink's log line reads SetNetworkSink(sink).
        NetworkSink sink = new NetworkSink() {
            @Override
            public String toString() {
                return "sink";
            }
        };
        assertEquals(0, engine.RegisterNetworkSink(sink));
        // The buffer may be longer than the length passed in: the log shows the array's size (120)
        // next to nLen (100).
        assertEquals(0, engine.ReceiveNetPacket(new byte[120], 100, 7L, 8L, (short) 9, 97));
        assertEquals(0, engine.ReceiveEOS(7L, (short) 10));
        assertEquals(0, engine.SetJitterDelay(60, 20, 200));
        assertEquals(0, engine.SetUserID(123456789L));
        assertReached("SetNetworkSink(sink)", "ReceiveNetPacket(byte[120], 100, 7, 8, 9, 97)", "ReceiveEOS(7, 10)",
                "SetJitterDelay(60, 20, 200)", "SetUserID(123456789)");
    }

    // Job 7: audio format

    @Test
    public void audioFormatIsAlwaysSixteenKilohertzMono() {
        ShadowLog.clear();
        // Even when 48000 Hz stereo is asked for, the engine is set to 16000 Hz mono, followed by
        // enabling codec 4102.
        assertEquals(0, engine.SetAudioFormat(48000, 2));
        assertEquals(List.of("SetAudioFormat(16000, 1, false)", "SetCodec(4102, true)"), calls());
    }

    // Job 8: music channels 0..3

    @Test
    public void musicChannelPlaysPausesResumesAndStops() {
        assertEquals(0, engine.PlayMp3(SONG, 2));
        // Playing a music channel also starts the engine.
        assertReached("PlayMp3(" + SONG + ", 2)", "Start()");
        assertTrue(engine.IsBeginPlay());
        engine.MuteChannel(2, true);
        engine.PauseChannel(2);
        // IsBeginPlay is true only while the engine runs and a channel plays. Pausing the one
        // playing channel turns it false.
        assertFalse(engine.IsBeginPlay());
        engine.PlayMp3(null, 2);
        assertTrue(engine.IsBeginPlay());
        assertEquals(0, engine.SetSpeakerVol(80));
        engine.StopMp3Play(2);
        assertFalse(engine.IsBeginPlay());
        // Channel 5 lies outside 0..4, yet mute and pause are still forwarded unchanged.
        engine.MuteChannel(5, true);
        engine.PauseChannel(5);
        assertReached("MuteChannel(2, true)", "PauseChannel(2)", "PlayMp3(null, 2)", "SetSpeakerVol(80)", "StopMp3Play(2)",
                "MuteChannel(5, true)", "PauseChannel(5)");
    }

    @Test
    public void localPlaybackStaysMarkedUntilTheLastChannelStops() {
        // A negative flag takes the next free music channel, so the first call gets 0 and the
        // second gets 1.
        assertEquals(0, engine.PlayMp3(SONG, -1));
        assertEquals(1, engine.PlayMp3(SONG, -1));
        engine.StopMp3Play(0);
        // Channel 1 still plays, so the headset change is passed to the engine as Invoke 3004 with
        // the plug state.
        plugHeadset(1);
        assertReached("Invoke(3004, 1, 0, null)");
        engine.StopMp3Play(1);
        ShadowLog.clear();
        // After the last local channel stops, unplugging sends nothing.
        plugHeadset(0);
        assertFalse(calls().stream().anyMatch(c -> c.startsWith("Invoke(3004")));
    }

    // Job 9: URL or file stream on channel 4

    @Test
    public void streamPlaysPausesAndStops() {
        startStream(SONG, 215400);
        assertTrue(urlPlayer().isPlaying());
        // Outside the game modes the stream plays at full volume.
        assertEquals(1.0f, shadowOf(urlPlayer()).getLeftVolume(), 0f);
        engine.PauseChannel(4);
        // Pausing channel 4 pauses the player itself, not just the status.
        assertEquals(AudioEngine.MediaPlayPause, status());
        assertFalse(urlPlayer().isPlaying());
        engine.StopMp3Play(4);
        assertEquals(AudioEngine.MediaPlayInit, status());
    }

    @Test
    public void streamUrlIsOnlyStoredUntilItsLengthIsAsked() {
        String url = "http://radio.test/live.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(215400, 0));
        // A URL is only stored here, leaving the player IDLE until its length is asked.
        assertEquals(100, engine.PlayMp3(url, 4));
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(urlPlayer()).getState());
        // Asking the length prepares the player: 215400 ms gives 215 s.
        assertEquals(215, invoke(AudioEngine.InvokCmd_GetStreamLen, 0, 0));
        engine.StopMp3Play(4);
        assertEquals(AudioEngine.MediaPlayInit, status());
        // After StopMp3Play the length is still answered, and the player stays PREPARED.
        assertEquals(215, invoke(AudioEngine.InvokCmd_GetStreamLen, 0, 0));
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(urlPlayer()).getState());
    }

    @Test
    public void streamThatFailsToOpenReportsAnErrorAndIsNotStarted() {
        // The shadow throws on this source, so opening fails. The length query gives -100 and the
        // status turns to error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("unreadable"));
        engine.PlayMp3(SONG, 4);
        assertEquals(-100, invoke(AudioEngine.InvokCmd_GetStreamLen, 0, 0));
        assertEquals(AudioEngine.MediaPlayError, status());
        // Like a device, the player goes to its error state on a start that is out of turn.
        shadowOf(urlPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // A resume on the failed player returns -1, and the status stays at error.
        assertEquals(-1, engine.PlayMp3(null, 4));
        assertEquals(AudioEngine.MediaPlayError, status());
        // Set back to SILENT, so that the stop calls in tearDown run under the default shadow
        // behaviour.
        shadowOf(urlPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
    }

    @Test
    public void streamSeekLandsPastThePositionAndPlaysOn() {
        startStream(SONG, 215400);
        // Param1 is the position in ms and param2 the channel. The status reads Seeking until the
        // looper delivers the seek's completion.
        assertEquals(0, invoke(AudioEngine.InvokCmd_SeekTo, 30000, 4));
        assertEquals(AudioEngine.MediaPlaySeeking, status());
        idleMainLooper();
        // Lands 200 ms past the requested 30000, and playback goes on.
        assertEquals(30200, urlPlayer().getCurrentPosition());
        assertEquals(AudioEngine.MediaPlayPlaying, status());
    }

    @Test
    public void streamPlaysAtHalfVolumeInGamePlay() {
        invoke(AudioEngine.InvokCmd_SetMode, AudioEngine.GAME_PLAY, 0);
        startStream(SONG, 215400);
        // GAME_PLAY halves the stream's volume, from 1.0 to 0.5.
        assertEquals(0.5f, shadowOf(urlPlayer()).getLeftVolume(), 0f);
    }

    @Test
    public void mutingTheStreamPausesIt() {
        startStream(SONG, 215400);
        // Muting the stream pauses its player instead of silencing it.
        engine.MuteChannel(4, true);
        assertEquals(AudioEngine.MediaPlayPause, status());
        assertFalse(urlPlayer().isPlaying());
    }

    @Test
    public void streamProgressComesFromThePlayersBufferingUpdates() {
        startStream(SONG, 5400);
        // The player's own handler calls the buffering listener that was registered with it.
        shadowOf(urlPlayer()).postEvent((mp, shadow) -> ReflectionHelpers
                .<MediaPlayer.OnBufferingUpdateListener>getField(mp, "mOnBufferingUpdateListener").onBufferingUpdate(mp, 40));
        idleMainLooper();
        // GetProgress answers with the last buffering percentage the player reported.
        assertEquals(40, invoke(AudioEngine.InvokCmd_GetProgress, 0, 0));
    }

    @Test
    public void streamReportsItsEnd() {
        startStream(SONG, 5400);
        // Running the looper for 6 s passes the 5.4 s length, so the player completes and the
        // status becomes Over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(AudioEngine.MediaPlayOver, status());
    }

    // Job 10: app mode and other commands

    @Test
    public void appModeAndOtherCommandsReachTheEngine() {
        assertEquals(0, invoke(AudioEngine.InvokCmd_SetMode, AudioEngine.GAME_PLAY, 0));
        assertEquals(AudioEngine.GAME_PLAY, engine.GetAppMode());
        int[] output = new int[2];
        assertEquals(0, engine.Invoke(AudioEngine.InvokCmd_GetConvertStatus, 1, 2, output));
        // The mode change must reach the engine as Invoke(100, 11, 0, null). GetConvertStatus is
        // forwarded as command 3000 with its params and the output array, which is logged as [0,
        // 0].
        assertReached("Invoke(100, 11, 0, null)", "Invoke(3000, 1, 2, [0, 0])");
    }

    @Test
    public void beginPlayTimeLenAnswersForTheStreamUnlessALocalFilePlays() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(215400, 0));
        engine.PlayMp3(SONG, 4);
        invoke(AudioEngine.InvokCmd_GetStreamLen, 0, 0);
        // With only the stream open, the answer comes from Java: -1 before the stream has played,
        // 0 once it has played and paused, and no 3002 reaches the engine.
        assertEquals(-1, invoke(AudioEngine.InvokCmd_GetBeginPlayTimeLen, 0, 0));
        engine.PlayMp3(null, 4);
        engine.PauseChannel(4);
        assertEquals(0, invoke(AudioEngine.InvokCmd_GetBeginPlayTimeLen, 0, 0));
        assertFalse(calls().stream().anyMatch(c -> c.startsWith("Invoke(3002")));
        engine.PlayMp3(null, 4);
        // Once a local file plays as well, the query is forwarded as Invoke 3002.
        engine.PlayMp3(SONG, -1);
        invoke(AudioEngine.InvokCmd_GetBeginPlayTimeLen, 0, 0);
        assertReached("Invoke(3002, 0, 0, null)");
    }

    // Job 11: pooled sound effects in FAST_GAME_PLAY

    @Test
    public void pooledEffectPlaysUntilStoppedBySessionId() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EFFECT), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowLog.clear();
        assertEquals(0, invoke(AudioEngine.InvokCmd_SetMode, AudioEngine.FAST_GAME_PLAY, 0));
        // Entering FAST_GAME_PLAY sends nothing to the engine.
        assertEquals(List.of(), calls());
        // In this mode a negative flag plays the file on a pooled player and returns that player's
        // session id.
        int nSessionId = engine.PlayMp3(EFFECT, -1);
        MediaPlayer player = pooledPlayer(nSessionId);
        assertTrue(player.isPlaying());
        // Pooled effects play at 0.8 volume.
        assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0f);
        // Stopping by session id stops just that pooled player.
        engine.StopMp3Play(nSessionId);
        assertFalse(player.isPlaying());
    }

    @Test
    public void pooledEffectsStartSilentOnRequestAndRunOut() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EFFECT), new ShadowMediaPlayer.MediaInfo(1000, 0));
        invoke(AudioEngine.InvokCmd_SetMode, AudioEngine.FAST_GAME_PLAY, 0);
        List<Integer> sessions = new ArrayList<>();
        // A flag of -100 starts the effect silent, at volume 0.
        sessions.add(engine.PlayMp3(EFFECT, -100));
        assertEquals(0f, shadowOf(pooledPlayer(sessions.get(0))).getLeftVolume(), 0f);
        // Fills the pool up to MaxNoteChannel, after which one more effect gets -1.
        while (sessions.size() < AudioEngine.MaxNoteChannel) {
            sessions.add(engine.PlayMp3(EFFECT, -1));
        }
        assertEquals(-1, engine.PlayMp3(EFFECT, -1));
        // Stops every pooled player, since tearDown stops only channels 0..4.
        for (int nSessionId : sessions) {
            engine.StopMp3Play(nSessionId);
        }
    }

    @Test
    public void pooledEffectThatFailsToOpenGivesMinusOne() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(EFFECT), new IOException("unreadable"));
        invoke(AudioEngine.InvokCmd_SetMode, AudioEngine.FAST_GAME_PLAY, 0);
        // A file that fails to open also gives -1, just as a full pool does.
        assertEquals(-1, engine.PlayMp3(EFFECT, -1));
    }

    // Job 12: headset

    @Test
    public void headsetStateIsAnsweredAndTheEngineToldWhileAFilePlays() {
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        audioManager.setWiredHeadsetOn(true);
        // IsHeadSet answers the AudioManager's wired-headset state as 1 or 0.
        assertEquals(1, invoke(AudioEngine.InvokCmd_IsHeadSet, 0, 0));
        audioManager.setWiredHeadsetOn(false);
        assertEquals(0, invoke(AudioEngine.InvokCmd_IsHeadSet, 0, 0));
        assertEquals(0, engine.IsHeadSet());
        // A local file must be playing for plug changes to reach the engine.
        engine.PlayMp3(SONG, -1);
        plugHeadset(1);
        plugHeadset(0);
        assertReached("Invoke(3004, 1, 0, null)", "Invoke(3004, 0, 0, null)");
    }

    // Job 13: phone calls

    @Test
    public void ringingPausesEveryPlayingChannelAndIdleResumesThem() {
        startStream(SONG, 215400);
        engine.PlayMp3(SONG, 1);
        // Ringing pauses both the stream and music channel 1. Going idle then resumes both,
        // channel 1 through PlayMp3(null, 1).
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(AudioEngine.MediaPlayPause, status());
        assertReached("PauseChannel(1)");
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(AudioEngine.MediaPlayPlaying, status());
        assertReached("PlayMp3(null, 1)");
    }

    @Test
    public void idleAfterOffHookResumesNothing() {
        engine.PlayMp3(SONG, 1);
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Going idle after off hook, with no ringing before it, resumes nothing.
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(calls().contains("PlayMp3(null, 1)"));
    }

    // Job 14: song recording and effects

    @Test
    public void recordingGetsTheHeadsetStateThenTheLastPath() {
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        engine.SaveRealMp3("/sdcard/rec/first.mp3");
        engine.SetRealMp3Path("/sdcard/rec/take.mp3");
        assertEquals(0, engine.EnableSaveRealMp3(true));
        ShadowLog.clear();
        engine.BeginRecord();
        // BeginRecord first sends the headset state as Invoke 3004, then the path from the last
        // call, SetRealMp3Path, not the earlier SaveRealMp3 name.
        assertEquals(List.of("Invoke(3004, 1, 0, null)", "SaveRealMp3(/sdcard/rec/take.mp3)"), calls());
        engine.SaveRecord("/sdcard/rec/take.pcm");
        assertEquals(0, engine.SetReverbType(3));
        engine.SetMicVolRate(1.5f);
        engine.SetBgVolRate(0.5f);
        assertEquals(0, engine.GetPitch());
        engine.BuildVocMp4("/sdcard/rec/out.mp4", "/sdcard/rec/in.mp4", "/sdcard/rec/take.mp3");
        assertReached("SaveRecord(/sdcard/rec/take.pcm)", "SetReverbType(3)", "SetMicVolRate(1.5)", "SetBgVolRate(0.5)",
                "GetPitch()", "BuildVocMp4(/sdcard/rec/out.mp4, /sdcard/rec/in.mp4, /sdcard/rec/take.mp3)");
    }

    // Job 15: AAC stream and CPU level

    @Test
    public void aacStreamStartsAStoppedEngineFirst() {
        ShadowLog.clear();
        // On a stopped engine, OpenAacStream is preceded by Stop and Start.
        assertEquals(0, engine.OpenAacStream(new byte[64], 64));
        engine.SetCpuLevel(2);
        assertEquals(List.of("Stop()", "Start()", "OpenAacStream(byte[64], 64)", "SetCpuLevel(2)"), calls());
    }
}
