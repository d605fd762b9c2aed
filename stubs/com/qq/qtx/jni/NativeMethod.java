// Stand-in for the native audio engine (mixing, codecs, echo cancelling, recording, muxing), which
// can't be had here. It does no audio processing: each member logs its name and arguments under the
// tag "NativeMethod" and keeps only the state that AudioEngine and AudioDeviceAndroid read back.
package com.qq.qtx.jni;

import android.util.Log;

import com.qq.qtx.AudioDeviceAndroid;
import com.qq.qtx.NetworkSink;

import java.util.Arrays;

public class NativeMethod {
    private static final String TAG = "NativeMethod";

    private static boolean started = false;
    private static final boolean[] channelPlaying = new boolean[4];
    private static final AudioDeviceAndroid[] devices = new AudioDeviceAndroid[4];
    private static boolean loopRender = false;
    private static byte[] lastRecFrame = null;

    private static void log(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            line.append(i > 0 ? ", " : "")
                    .append(arg instanceof byte[] ? "byte[" + ((byte[]) arg).length + "]"
                            : arg instanceof int[] ? Arrays.toString((int[]) arg) : String.valueOf(arg));
        }
        Log.i(TAG, line.append(')').toString());
    }

    public static void LoadModule() { log("LoadModule"); }

    public static void UnloadModule() { log("UnloadModule"); }

    public static void SetAudioDeviceAndroid(AudioDeviceAndroid device, int nIndex) {
        log("SetAudioDeviceAndroid", device, nIndex);
        devices[nIndex] = device;
    }

    public static void Start() {
        log("Start");
        started = true;
    }

    public static void Stop() {
        log("Stop");
        started = false;
    }

    public static void EnableAEC(boolean flag) { log("EnableAEC", flag); }

    public static void EnableNS(boolean flag) { log("EnableNS", flag); }

    public static void EnableVAD(boolean flag) { log("EnableVAD", flag); }

    public static void EnableMic(boolean flag) { log("EnableMic", flag); }

    public static synchronized void EnableLoopRender(boolean flag) {
        log("EnableLoopRender", flag);
        loopRender = flag;
    }

    public static void PlayTestingAudio(byte[] testingData, int len) { log("PlayTestingAudio", testingData, len); }

    public static void StopTestingAudio() { log("StopTestingAudio"); }

    public static int ReceiveEOS(long nUID, short wSeq) {
        log("ReceiveEOS", nUID, wSeq);
        return 0;
    }

    public static int ReceiveNetPacket(byte[] buf, int nLen, long nUIDLo, long nUIDHi, short wSeq, int nPayloadType) {
        log("ReceiveNetPacket", buf, nLen, nUIDLo, nUIDHi, wSeq, nPayloadType);
        return 0;
    }

    public static int SetJitterDelay(int nDefaultMS, int nMinMS, int nMaxMS) {
        log("SetJitterDelay", nDefaultMS, nMinMS, nMaxMS);
        return 0;
    }

    public static int SetUserID(long uUID) {
        log("SetUserID", uUID);
        return 0;
    }

    public static int SetNetworkSink(NetworkSink network) {
        log("SetNetworkSink", network);
        return 0;
    }

    public static void SetAudioFormat(int nSampleRate, int nChannels, boolean bHighQuality) {
        log("SetAudioFormat", nSampleRate, nChannels, bHighQuality);
    }

    public static void SetCodec(int nCodec, boolean bEnable) { log("SetCodec", nCodec, bEnable); }

    public static int Invoke(int nCmd, int nParam1, int nParam2, int[] pOutput) {
        log("Invoke", nCmd, nParam1, nParam2, pOutput);
        return 0;
    }

    /** The last recorded frame's peak 16-bit sample, scaled to 0..100; 0 before any frame. */
    public static synchronized int GetMicVolume() {
        int peak = 0;
        for (int i = 0; lastRecFrame != null && i + 1 < lastRecFrame.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((lastRecFrame[i] & 0xff) | (lastRecFrame[i + 1] << 8))));
        }
        log("GetMicVolume");
        return peak * 100 / 32768;
    }

    /**
     * A negative flag takes the first channel that is not playing and returns it, or -1 when all
     * four play. Flag 0..3 (a null name resumes it) marks that channel playing and returns 0.
     */
    public static int PlayMp3(String strFileName, int nFlag) {
        log("PlayMp3", strFileName, nFlag);
        if (nFlag < 0) {
            for (int i = 0; i < channelPlaying.length; i++) {
                if (!channelPlaying[i]) {
                    channelPlaying[i] = true;
                    return i;
                }
            }
            return -1;
        }
        if (nFlag < channelPlaying.length) {
            channelPlaying[nFlag] = true;
        }
        return 0;
    }

    public static void MuteChannel(int nFlag, boolean bMute) { log("MuteChannel", nFlag, bMute); }

    public static void PauseChannel(int nFlag) {
        log("PauseChannel", nFlag);
        if (nFlag < channelPlaying.length) {
            channelPlaying[nFlag] = false;
        }
    }

    public static void StopMp3Play(int nFlag) {
        log("StopMp3Play", nFlag);
        if (nFlag < channelPlaying.length) {
            channelPlaying[nFlag] = false;
        }
    }

    public static boolean IsBeginPlay() {
        log("IsBeginPlay");
        boolean anyPlaying = false;
        for (boolean playing : channelPlaying) {
            anyPlaying |= playing;
        }
        return started && anyPlaying;
    }

    public static void EnableSaveRealMp3(boolean bRec) { log("EnableSaveRealMp3", bRec); }

    public static void SaveRealMp3(String strFileName) { log("SaveRealMp3", strFileName); }

    public static int GetPitch() {
        log("GetPitch");
        return 0;
    }

    public static int SetSpeakerVol(int nVol) {
        log("SetSpeakerVol", nVol);
        return 0;
    }

    public static void SetReverbType(int nType) { log("SetReverbType", nType); }

    public static void SetMicVolRate(float fRate) { log("SetMicVolRate", fRate); }

    public static void SetBgVolRate(float fRate) { log("SetBgVolRate", fRate); }

    public static int OpenAacStream(byte[] aacData, int nLen) {
        log("OpenAacStream", aacData, nLen);
        return 0;
    }

    public static void SetCpuLevel(int nLevel) { log("SetCpuLevel", nLevel); }

    public static void SaveRecord(String pszfilename) { log("SaveRecord", pszfilename); }

    public static void BuildVocMp4(String strDstMp4Path, String strSrcMp4Path, String strMp3Path) {
        log("BuildVocMp4", strDstMp4Path, strSrcMp4Path, strMp3Path);
    }

    /** Called by AudioDeviceAndroid with each recorded frame. */
    public static synchronized void PutRecData(byte[] buf, int nLen) {
        log("PutRecData", buf, nLen);
        lastRecFrame = Arrays.copyOf(buf, nLen);
    }

    /** Fills buf with silence, or with loop render on and nIndex 0, with the last recorded frame. */
    public static synchronized int GetPlayData(int nIndex, byte[] buf, int nLen) {
        log("GetPlayData", nIndex, buf, nLen);
        Arrays.fill(buf, 0, nLen, (byte) 0);
        if (loopRender && nIndex == 0 && lastRecFrame != null) {
            System.arraycopy(lastRecFrame, 0, buf, 0, Math.min(nLen, lastRecFrame.length));
        }
        return nLen;
    }
}
