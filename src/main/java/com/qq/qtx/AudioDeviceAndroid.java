/*
 * Pairs one AudioTrack and one AudioRecord with the native engine. InitPlayback creates and starts
 * the track, and each PlayAudio2 call pulls and writes one frame. InitRecording creates the
 * recorder, StartRecording starts it, and each RecordAudio2 call reads and pushes one frame. Each
 * Stop call releases and drops its object, so the matching Init must run again before its loop
 * method is used.
 */
package com.qq.qtx;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import com.qq.qtx.jni.NativeMethod;

/**
 * Java capture and playout device for API 8 and lower. The native engine knows it by its index:
 * PlayAudio2 plays what the engine gives for that index, and RecordAudio2 hands each recorded
 * frame to the engine. Both work in 10 ms frames of 16-bit PCM.
 */
public class AudioDeviceAndroid {
	private static final String tag = "AudioDeviceAndroid";

	private Context mContext = null;
	private int mIndex = 0;

	private AudioTrack mAudioTrack = null;
	private byte[] mPlayBuffer = null;

	private AudioRecord mAudioRecord = null;
	private byte[] mRecBuffer = null;

	public void Init(Context context){
		mContext = context;
	}

	public void SetIndex(int nIndex){
		mIndex = nIndex;
	}

	public void InitPlayback(int sampleRate, int channels){
		int channelConfig = (2 == channels) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		// Frame bytes are rate/100 samples per channel, times channels, times 2. For example,
		// 16000 Hz mono gives 160 * 1 * 2 = 320, and 44100 Hz stereo gives 441 * 2 * 2 = 1764.
		mPlayBuffer = new byte[sampleRate / 100 * channels * 2];
		int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is never below the platform minimum and never below one frame.
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, mPlayBuffer.length), AudioTrack.MODE_STREAM);
		mAudioTrack.play();
		Log.i(tag, "InitPlayback index=" + mIndex + " sr=" + sampleRate + " channels=" + channels);
	}

	public void PlayAudio2(){
		// A zero or negative length plays nothing. In stream mode the write blocks, which paces
		// the caller's loop.
		int nLen = NativeMethod.GetPlayData(mIndex, mPlayBuffer, mPlayBuffer.length);
		if (nLen > 0) {
			mAudioTrack.write(mPlayBuffer, 0, nLen);
		}
	}

	public void StopPlayback(){
		mAudioTrack.stop();
		mAudioTrack.release();
		mAudioTrack = null;
	}

	public void InitRecording(int audioSource, int sampleRate, int channels){
		int channelConfig = (2 == channels) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		mRecBuffer = new byte[sampleRate / 100 * channels * 2];
		int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		mAudioRecord = new AudioRecord(audioSource, sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, mRecBuffer.length));
		Log.i(tag, "InitRecording source=" + audioSource + " sr=" + sampleRate + " channels=" + channels);
	}

	public void StartRecording(){
		mAudioRecord.startRecording();
	}

	public void RecordAudio2(){
		// A negative result is an error code and is not passed on.
		int nLen = mAudioRecord.read(mRecBuffer, 0, mRecBuffer.length);
		if (nLen > 0) {
			NativeMethod.PutRecData(mRecBuffer, nLen);
		}
	}

	public void StopRecording(){
		mAudioRecord.stop();
		mAudioRecord.release();
		mAudioRecord = null;
	}
}
