/*
 * Wraps a native audio engine in one shared instance that also drives Android media players and,
 * at API level 8 and below, Java capture and render threads. GetInstance stores the context.
 * Initial loads the native module, sets up the Java devices when needed, and registers for
 * call-state and headset-plug events. Start and Stop bracket native processing, and Uninitial
 * undoes Initial. Most methods forward to NativeMethod, but channel 4 is served in Java by one
 * MediaPlayer for URL or file streams. In FAST_GAME_PLAY mode, a pool of MaxNoteChannel players
 * plays local files keyed by audio session id. Shared state includes a five-slot channel state
 * array, used to pause on a ringing call and resume on idle, plus the stream status codes that
 * Invoke reports.
 */
package com.qq.qtx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.qq.qtx.jni.NativeMethod;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Serves as its own call-state listener and as the MediaPlayer callback target; PlayUrl registers
 * it for buffering, seek and completion events but not for prepared events.
 */
public final class AudioEngine extends PhoneStateListener implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{
	private static final String tag = "AudioEngine";
	
	/**
	 * The single instance, created on the first GetInstance call and reused afterwards.
	 */
	private static AudioEngine audioEngine = null;
	
	/**
	 * Static, so a second Initial on the shared instance is refused until Uninitial clears it.
	 */
	private static boolean isInitial = false;
	
	/**
	 * Replaced by every GetInstance call; used for system services, the Java devices and the URL
	 * data source.
	 */
	private static Context mContext = null;
	
	/**
	 * Cached AudioManager; GetInstance resets it to null so IsHeadSet fetches it again from the
	 * newest context.
	 */
	private static AudioManager mAudioMgr=null;
	/**
	 * Set on ringing and cleared on idle, so channels are resumed only after a call that actually
	 * rang.
	 */
	private static boolean bIsCalling=false;
	/**
	 * Recomputed from slots 0..3 by StopMp3Play; it gates headset notifications and several Invoke
	 * replies.
	 */
	private static boolean bHaveLocalFilePlay=false;//是否有本地文件播放
	
	// Invoke 命令
	public static final int InvokCmd_SetMode = 100;
	/**
	 * Invoke answers some of these codes in Java; codes it does not match, and some matched ones
	 * that break out of the switch, go on to NativeMethod.Invoke.
	 */
	public static final int InvokCmd_GetConvertStatus = 3000;
	public static final int InvokCmd_IsHeadSet = 3001;
	public static final int InvokCmd_GetBeginPlayTimeLen = 3002;
	public static final int InvokCmd_NotifyHeadSetStatus = 3004;
	public static final int InvokCmd_GetProgress = 4000;
	public static final int InvokCmd_GetStatus = 4001;
	public static final int InvokCmd_GetStreamLen = 4002;
	public static final int InvokCmd_SeekTo = 4003;
	
	//java audio Rec/Play
	public static final int MaxNoteChannel = 10; //最大本地文件播放通道数
	/**
	 * Four Java audio devices, created only at API level 8 or lower; all four render, and index 0
	 * also records.
	 */
	private AudioDeviceAndroid[] m_JavaAPI;
	/**
	 * Capture and render formats, read by the Java threads only when they start.
	 */
	private int micSR = 16000;
	private int micChannel = 1;
	private int spkSR = 16000;
	private int spkChannel = 1;
	/**
	 * Loop flags read by the Java threads; clearing them lets each thread leave its loop so
	 * StopJava can join it.
	 */
	private volatile boolean isRecording = false;
	private volatile boolean isRendering = false;
	private Thread threadCapture, threadRender;
	
	/**
	 * SDK level set in Initial; it stays 0 until then, and the level checks treat 0 as the Java
	 * path.
	 */
	private int apiLevel;
	private NoisyAudioStreamReceiver headsetReceiver = null; 
	private Context receiverContext = null;
	
	/**
	 * True between Start and Stop, so repeated Start or Stop calls do nothing.
	 */
	private boolean isStarted = false; 
	
    /**
     * Telephony service whose call-state callbacks run between Initial and Uninitial.
     */
    TelephonyManager manager;  
    
	/**
	 * Only ever true, so the mic format stays 16 kHz mono whatever SetAudioFormat receives.
	 */
	private boolean bIsCompatibleMode = true;
    /**
     * Path set by SaveRealMp3 or SetRealMp3Path and passed to the engine by BeginRecord.
     */
    private String mStrRecFileName = null;
    
    // media player Status
    public static final int MediaPlayInit = 0;
    /**
     * Values of mMediaPlayerStatus for the URL player, returned by InvokCmd_GetStatus; the code
     * tests for negative (error) and compares against MediaPlayInit and MediaPlayBuffering.
     */
    public static final int MediaPlayBuffering = 1;
    public static final int MediaPlayReady = 2;
    public static final int MediaPlaySeeking = 3;
    public static final int MediaPlaySeekEnd = 4;
    public static final int MediaPlayPause = 5;
    public static final int MediaPlayPlaying = 6;
    public static final int MediaPlayOver = 7;
    public static final int MediaPlayError = -1;
    
    //播放url参数
    private MediaPlayer mAudioUrlPlayer = new MediaPlayer();
    /**
     * Last buffering percentage from onBufferingUpdate.
     */
    private int mBufferProgress = 0;
    private int mMediaPlayerStatus = MediaPlayInit;
    /**
     * Indexed by channel 0..4; a slot stays 1 across a pause caused by a call, so
     * onCallStateChanged can restart it.
     */
    private int[] m_arrChannelState = new int[5];//记录所有channel的状态,0:停止或暂停，1:播放
    /**
     * Pool created on the first SetMode into FAST_GAME_PLAY; PlayLocalFile and StopMp3Play index
     * into it.
     */
    private MediaPlayer[] mLocalFilePlayer = null;
    /**
     * URL saved by PlayMp3 for channel 4; it is prepared later, by GetStreamLen or StartPlayUrl.
     */
    private String mStrStreamUrl = null;
    /**
     * Stream duration in whole seconds, where 0 means not prepared yet; PlayMp3 with flag 4 and
     * StopMp3Play reset it.
     */
    private int mStreamLen = 0;
    
    //场景类型
    public static final int GAME_PLAY = 11;
    /**
     * Mode values stored by InvokCmd_SetMode: GAME_PLAY halves the URL volume, and FAST_GAME_PLAY
     * sends flags -1 and -100 to the Java player pool.
     */
    public static final int FAST_GAME_PLAY = 14;
    private int mAppMode = 0;
    private float mfBgVolume = 0;
    
    /**
     * Private, so instances come only from GetInstance.
     */
    private AudioEngine(){
    	
    }
    
    /**
     * Returns the shared instance, overwriting the stored context on every call and dropping the
     * cached AudioManager so it is fetched again from that context.
     */
    public static AudioEngine GetInstance(Context ctx){
    	if(audioEngine == null){
    		audioEngine = new AudioEngine();
    	}
    
    	mContext = ctx;
    	mAudioMgr = null;
    	return audioEngine;
    }
    
	/**
	 * Returns 0 on first success and -1 when the context is null or setup already ran. The Java
	 * devices and the telephony service use mContext from GetInstance, but the headset receiver is
	 * registered on the argument, which is kept so Uninitial unregisters from the same context.
	 */
	public int Initial(Context context){
		int result = -1;
		if(null == context){
			Log.e(tag, "Initial activity is null");
		}else{
			if(isInitial){
				Log.e(tag, "audioengine has already init");
			}else{
				// The native library must be loaded before any NativeMethod call, including the
				// device registration below.
				NativeMethod.LoadModule();
				apiLevel = android.os.Build.VERSION.SDK_INT;

                Log.i(tag,"Initial api level " + apiLevel);

				if(apiLevel <= 8){// 低版本系统使用 Java 层采集/播放
					m_JavaAPI = new AudioDeviceAndroid[ 4];
					for (int i = 0; i < 4; i++) {
						Log.i(tag,"new AudioDeviceAndroid");
						// Each device is initialised, given its index and registered with the
						// native side under that same index, so slots 0..3 match on both sides.
						m_JavaAPI[i] = new AudioDeviceAndroid();
						if(m_JavaAPI[i] != null){
							m_JavaAPI[i].Init(mContext);
							m_JavaAPI[i].SetIndex(i);
							NativeMethod.SetAudioDeviceAndroid(m_JavaAPI[i], i);
						}
					}	
				}

                manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                // Call-state changes arrive in onCallStateChanged until Uninitial passes
                // LISTEN_NONE.
                manager.listen(this, PhoneStateListener.LISTEN_CALL_STATE );

                headsetReceiver = new NoisyAudioStreamReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_HEADSET_PLUG);
                // ACTION_HEADSET_PLUG is a sticky broadcast, so registering normally delivers the
                // current plug state to the receiver at once.
                context.registerReceiver(headsetReceiver, filter);
                receiverContext = context;
				
				isInitial = true;
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Logs build properties at error level and writes brand, model and display strings to a text
	 * file on external storage; write failures are only printed.
	 */
	private void CheckDevice() {
		String BOARD = android.os.Build.BOARD;// 主板
		Log.e(tag, "BOARD " + BOARD);
		String BRAND = android.os.Build.BRAND;// android系统定制商
		Log.e(tag, "BRAND " + BRAND);
		String CPU_ABI = android.os.Build.CPU_ABI;// cpu指令集
		Log.e(tag, "CPU_ABI " + CPU_ABI);
		String DEVICE = android.os.Build.DEVICE;// 设备参数
		Log.e(tag, "DEVICE " + DEVICE);
		String DISPLAY = android.os.Build.DISPLAY;
		Log.e(tag, "DISPLAY " + DISPLAY);
		String HOST = android.os.Build.HOST;
		Log.e(tag, "HOST " + HOST);
		String ID = android.os.Build.ID;
		Log.e(tag, "ID " + ID);
		String MANUFACTURER = android.os.Build.MANUFACTURER;// 硬件制造商
		Log.e(tag, "MANUFACTURER " + MANUFACTURER);
		String MODEL = android.os.Build.MODEL;
		Log.e(tag, "MODEL " + MODEL);
		String PRODUCT = android.os.Build.PRODUCT;// 手机产品名
		Log.e(tag, "PRODUCT " + PRODUCT);
		String TAGS = android.os.Build.TAGS;// 描述build
		Log.e(tag, "TAGS " + TAGS);
		String TYPE = android.os.Build.TYPE;// builder类型
		Log.e(tag, "TYPE " + TYPE);
		String USER = android.os.Build.USER;
		Log.e(tag, "USER " + USER);
		try {
			String path = "/sdcard/device.txt";
	        BufferedWriter bw = new BufferedWriter(new FileWriter(path)); 
	        bw.write("brand:" + BRAND + "\t\n"); 
	        bw.write("model: " + MODEL + "\t\n");
	        bw.write("model: " + DISPLAY + "\t\n");
	        bw.flush();
	        bw.close();
	      } catch ( IOException e ) { 
	          e.printStackTrace(); 
	      }
	}
	
	/**
	 * Stops processing, ends call-state callbacks, unregisters the receiver from the context saved
	 * in Initial and unloads the native module; it returns 0 even when nothing was initialised.
	 */
	public int Uninitial(){
		if(isInitial){
			Stop();
			manager.listen(this, PhoneStateListener.LISTEN_NONE);
			receiverContext.unregisterReceiver(headsetReceiver);
			NativeMethod.UnloadModule();
			isInitial = false;
		}
		return 0;
	}
	
	/**
	 * The native engine is stopped before it is started, so an earlier native session is
	 * restarted. On the Java path, the threads are joined before the native restart and started
	 * after it, so they never run while the engine is being reset.
	 */
	public int Start(){
		
        if(!isStarted){  	
            if (apiLevel > 8) {
            	
    			NativeMethod.Stop();
                NativeMethod.Start();
    		}
    		else {
    			Log.i(tag, "JAVA");
        	    StopJava();
        	    
        		NativeMethod.Stop();

                NativeMethod.Start();
        	    
        	    StartJava();
    		}
    		isStarted = true;
        }
        
        return 0;
	}
	
	/**
	 * On the Java path, the threads have left their loops and stopped their devices before
	 * NativeMethod.Stop runs.
	 */
	public int Stop(){
        if(isStarted){
        	if (apiLevel > 8) {
            	
       			NativeMethod.Stop();
        	}
            else {
                StopJava();

       			NativeMethod.Stop();
            }
        	isStarted = false;
        }
		return 0;
	}
	
	/**
	 * The Enable setters pass the flag straight to the engine and return 0 whatever it does.
	 */
	public int EnableAEC(boolean flag){
		NativeMethod.EnableAEC(flag);
		return 0;
	}
	
	public int EnableNS(boolean flag){
		NativeMethod.EnableNS(flag);
		return 0;
	}
	
	public int EnableVAD(boolean flag){
		NativeMethod.EnableVAD(flag);
		return 0;
	}
	
	public int EnableMic(boolean flag){
		NativeMethod.EnableMic(flag);
		return 0;
	}
	
	public void EnableLoopRender(boolean flag){
		NativeMethod.EnableLoopRender(flag);
	}
	
	/**
	 * Returns 0 whatever the engine does with the buffer.
	 */
	public int PlayTestingAudio(byte[] testingData, int len){
		NativeMethod.PlayTestingAudio(testingData, len);
		return 0;
	}
	
	public int StopTestingAudio(){
		NativeMethod.StopTestingAudio();
		return 0;
	}
	
	
	/**
	 * Pass-through methods from here on return the engine's own result codes.
	 */
	public int ReceiveEOS( long nUID , short wSeq ){
		return NativeMethod.ReceiveEOS(nUID, wSeq);
	}
	
	/**
	 * The UID arrives as two longs and is handed on unchanged with the packet.
	 */
	public int ReceiveNetPacket( byte[] buf, int nLen, long nUIDLo, long nUIDHi, short wSeq, int nPayloadType ){
		return NativeMethod.ReceiveNetPacket(buf, nLen, nUIDLo, nUIDHi, wSeq, nPayloadType);
	}
	
	public int SetJitterDelay( int nDefaultMS, int nMinMS, int nMaxMS ){
	    return NativeMethod.SetJitterDelay(nDefaultMS, nMinMS, nMaxMS);
	}
	
	public int SetUserID( long uUID ){
	    return NativeMethod.SetUserID(uUID);
	}
	
	public int RegisterNetworkSink( NetworkSink network ){
		return NativeMethod.SetNetworkSink(network);
	}

	/**
	 * Whatever is passed in, the format becomes 16 kHz mono. For example, a call with 48000 and 2
	 * logs 48000 but sets 16000, 1 and codec 4102 on the engine.
	 */
	public int SetAudioFormat( int nSampleRate, int nChannels ){
		Log.i(tag, "locwell SetAudioFormat sr=" + nSampleRate);
		// 固定使用 16kHz 单声道
		nSampleRate = 16000;
		nChannels = 1;
        if (bIsCompatibleMode)
        {
            micSR = 16000;
            micChannel = 1;
       }
        else
        {
            micSR = nSampleRate;
            micChannel = nChannels;
        }

        spkSR = nSampleRate;
        spkChannel = nChannels;
        
        // The engine format and codec are set only for these two exact rate and channel pairs.
        if (16000 == nSampleRate && 1 == nChannels )
        {
        	NativeMethod.SetAudioFormat(nSampleRate, nChannels, false);
            NativeMethod.SetCodec(4102, true);
        } 
        if (48000 == nSampleRate && 2 == nChannels )
        {
        	NativeMethod.SetAudioFormat(nSampleRate, nChannels, true);
            NativeMethod.SetCodec(4106, true);
        }
        
        // The Java threads read the rates only when they start, so running threads are restarted
        // to pick up the new values.
        if (apiLevel < 9 && isStarted) // Java 层采集/播放需按新格式重启
        {
        	
            StopJava();
            StartJava();
        }

		return 0;
	}

	/**
	 * Headset queries and several stream commands are answered in Java. SetMode outside
	 * FAST_GAME_PLAY, a GetBeginPlayTimeLen case that breaks, a SeekTo for another channel while
	 * local files play, and any unknown code reach NativeMethod.Invoke, where an exception becomes
	 * -1.
	 */
	public int Invoke(int nCmd, int nParam1, int nParam2, int[] pOutput) {
        int nResult = 1;

        // Any value other than 1 is reported as 0, including 2 when no AudioManager exists; an
        // exception also gives 0.
        if (InvokCmd_IsHeadSet == nCmd) {
            try {
                nResult = IsHeadSet();
                if (1 != nResult){
                	nResult = 0;
                }

                return nResult;
            } catch (Exception e) {
                Log.i(tag, "locwell catch except IsHeadSet");
                nResult = 0;
            }

            return nResult;
        }

        switch (nCmd) {

        // Entering FAST_GAME_PLAY builds the player pool once and returns 0 without telling the
        // engine; other modes fall through to the engine.
        case InvokCmd_SetMode:
            mAppMode = nParam1;
            if (FAST_GAME_PLAY == mAppMode) {
                if (mLocalFilePlayer == null) {
                    mLocalFilePlayer = new MediaPlayer[MaxNoteChannel];
                    for (int nIndex = 0; nIndex < MaxNoteChannel; nIndex += 1) {
                        mLocalFilePlayer[nIndex] = new MediaPlayer();
                    }
                }

                return 0;
            }
            break;

        // Returns the length in seconds. With length 0 and a saved URL, the stream is prepared now
        // and muted if slot 4 is not marked playing; -100 comes back when preparing gives no
        // length. With no URL the result is 0. Once a length exists, an error status is reset to
        // MediaPlayInit and reported once as -100.
        case InvokCmd_GetStreamLen:
            Log.i(tag, "locwell InvokCmd_GetStreamLen mMediaPlayerStatus=" + mMediaPlayerStatus);
            if (mStreamLen == 0) {
                Log.i(tag, "locwell InvokCmd_GetStreamLen mStrStreamUrl="
                        + mStrStreamUrl);

                if (mStrStreamUrl != null) {

                    PlayUrl(mStrStreamUrl, 4);
                    if (m_arrChannelState[4] == 0) {
                    	MuteChannel(4, true);
                    }

                    if (mStreamLen > 0) {
                        Log.i(tag, "locwell InvokCmd_GetStreamLen mStreamLen1=" + mStreamLen);
                        return mStreamLen;
                    }
                    return -100;
                }
                return 0;
            }
            Log.i(tag, "locwell InvokCmd_GetStreamLen mStreamLen2=" + mStreamLen);

            if (mAudioUrlPlayer != null) {
            	
                if (mMediaPlayerStatus < 0) {
                    mMediaPlayerStatus = MediaPlayInit;
                    return -100;
                }

                return mStreamLen;
            }

            return mStreamLen;
             
        // Percentage from the URL player's buffering callback, 0 until the first update.
        case InvokCmd_GetProgress:
        	Log.i(tag, "locwell InvokCmd_GetProgress mBufferProgress="
                    + mBufferProgress);
            return mBufferProgress;
            
        case InvokCmd_GetStatus:
            Log.i(tag, "locwell InvokCmd_GetStatus Status=" + mMediaPlayerStatus);
            return mMediaPlayerStatus;

        // Answers in Java only from the URL stream state. Error or paused with no local file gives
        // 0, and playing with no local file gives 0. Not playing gives -1 when no local file plays
        // or the status is past MediaPlayInit. Every other case goes to the engine.
        case InvokCmd_GetBeginPlayTimeLen:
            if (mAudioUrlPlayer != null) {
                if (mMediaPlayerStatus < 0 || mMediaPlayerStatus == MediaPlayPause) {
                	Log.i(tag,"locwell stream is not exist");
                    if (!bHaveLocalFilePlay) {
                    	Log.i(tag,"locwell stream is not exist, status error!");
                        return 0;
                    }
                } else {
                    boolean bPlay = false;
                    try {
                        bPlay = mAudioUrlPlayer.isPlaying();
                    } catch (Exception e) {
                        bPlay = false;
                        Log.i("url", "locwell isPlaying err!");
                    }

                    if (bPlay) {
                        if (!bHaveLocalFilePlay) {
                            return 0;
                        }

                    } else {
                        if (!bHaveLocalFilePlay
                                || mMediaPlayerStatus > MediaPlayInit) {
                            return -1;
                        }
                    }
                }
            }

 
            break;

        // For channel 4, the status is marked seeking and the URL player seeks to nParam1 + 200
        // ms, so 5000 becomes 5200; onSeekComplete then restarts playback. A seek in a wrong
        // player state sets MediaPlaySeekEnd at once. Other channels return 0 unless local files
        // play, in which case control falls through to the engine.
        case InvokCmd_SeekTo:
            if (4 == nParam2) {

                if (mAudioUrlPlayer != null) {
                	mMediaPlayerStatus = MediaPlaySeeking;
                	Log.i(tag, "locwell seekTo nParam1=" + nParam1);
                    nParam1 = nParam1 + 200;
                    try {
                        mAudioUrlPlayer.seekTo(nParam1);
                    } catch (IllegalStateException e) {
                    	 Log.i(tag, "locwell seekTo nParam1=" + nParam1+", error");
                    	e.printStackTrace();
                        mMediaPlayerStatus = MediaPlaySeekEnd;
                    }
                }
                return 0;

            } else if(!bHaveLocalFilePlay){
            	return 0;
            }
            
        default:
            break;
        }
        
        try {
        	Log.i(tag, "locwell nCmd=" + nCmd);
            Log.i(tag, "locwell nParam1=" + nParam1);
            nResult = NativeMethod.Invoke(nCmd, nParam1, nParam2, pOutput);
        } catch (Exception e) {
            nResult = -1;
            Log.i(tag, "locwell catch except Invoke");
            return nResult;
        }

        return nResult;
    }
	
	public int GetMicVolume(){
		return NativeMethod.GetMicVolume();
	}

	/**
	 * Joins any running threads first, so at most one capture and one render thread exist. The
	 * flags are set before start so the loops do not exit at once.
	 */
	public void StartJava(){
	    StopJava();
	    
		threadCapture = new RecThread(); 
		threadRender = new RenderThread(); 
		isRecording = true;
		isRendering = true;
		threadCapture.start();
		threadRender.start();
	}
	/**
	 * Does nothing above API level 8. Both flags are cleared first so each thread leaves its loop
	 * and stops its device before join returns; an interrupted join still drops the reference.
	 */
	public void StopJava(){
        if (apiLevel < 9) {
            isRecording = false;
            isRendering = false;
            if (threadCapture != null) {
            	Log.i(tag,"StopJava threadCapture");
            	Log.i(tag, "JAVA");
                try {
                    threadCapture.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                threadCapture = null;
            }
            if (threadRender != null) {
            	Log.i(tag,"StopJava threadRender");
            	Log.i(tag, "JAVA");
                try {
                    threadRender.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                threadRender = null;
            }
        }
	}
	
	
	/**
	 * Chooses a route by flag. In FAST_GAME_PLAY, -1 plays a local file at 0.8 volume and -100 at
	 * zero volume, and both return a session id. Flag 4 with a name only saves the URL and returns
	 * 100; flag 4 with null starts the saved stream and returns 0 or -1. Other flags go to the
	 * engine, which is started if it is not running.
	 */
	public int PlayMp3(String strFileName, int nFlag){
	    int nLen;
        
        if (-1 == nFlag && mAppMode == FAST_GAME_PLAY)
        {
            nLen = PlayLocalFile(strFileName, nFlag);
        }
        else if (-100 == nFlag && mAppMode == FAST_GAME_PLAY)
        {
            nLen = PlayLocalFile(strFileName, nFlag);
        }
        else
        {
            if (nFlag <= 4 && nFlag >= 0 )
            {
            	 m_arrChannelState[nFlag] = 1;
            }

            if (4 == nFlag)
            {
                if (strFileName != null)
                {
                    Log.i(tag, "locwell PlayMp3 stream url=" + strFileName);
                    mStreamLen = 0;
                    mStrStreamUrl = strFileName;
                    nLen = 100;
                }
                else
                {
                    nLen = StartPlayUrl(nFlag);
                }
            }
            else
            {
        	    // A null name, as sent by onCallStateChanged to resume, or flag -1 marks local
        	    // file playback as active.
        	    if (strFileName == null || -1 == nFlag) {
            		bHaveLocalFilePlay = true;
            	} 

        	    nLen = NativeMethod.PlayMp3(strFileName, nFlag);
        	    // The engine is started only after the play request, and only if it is not running
        	    // yet.
        	    if (!isStarted) {
        		    Start();
        	    }
        	    
            	// For negative flags, the engine's return value is treated as the channel it
            	// picked: flag -1 returning 2 marks slot 2 playing, and values outside 0..4 are
            	// ignored.
            	if (nFlag < 0 && nLen < 5 && nLen >= 0) {
            		m_arrChannelState[nLen] = 1;
            	}
            }
        }
		return nLen;
	}
	
	public int MuteChannel(int nFlag, boolean bMute){
        // Only negative flags are rejected. The flag indexes the five-slot state array only for
        // channels 0..4; higher channels go to the engine alone.
        if (nFlag < 0) {
            Log.i(tag, "locwell MuteChannel nFlag error,nFlag=" + nFlag);
            return 0;
        }

        if (nFlag <= 4) {
            if (bMute) {
                m_arrChannelState[nFlag] = 0;
            } else {
                m_arrChannelState[nFlag] = 1;
            }
        }
        // Channel 4 pauses the URL player only on mute and only once it has left MediaPlayInit;
        // unmuting sets the slot to 1 but does not restart playback. Other channels go to the
        // engine.
        if (4 == nFlag)
        {
            if (mMediaPlayerStatus > MediaPlayInit && bMute)
            {
                mMediaPlayerStatus = MediaPlayPause;
                if (mAudioUrlPlayer != null && mAudioUrlPlayer.isPlaying())
                {
                    mAudioUrlPlayer.pause();
                }
            }
        }
        else
        {
        	NativeMethod.MuteChannel(nFlag, bMute);
        }
        
        return 0;
	}
    
    /**
     * Clears the slot for 0..4. Channel 4 is marked paused even if it never started, and pause is
     * called only while isPlaying is true; other channels are paused by the engine.
     */
    public int PauseChannel(int nFlag) {
        if (nFlag < 0) {
            Log.i(tag, "locwell PauseChannel nFlag error,nFlag=" + nFlag);
            return 0;
        }

        if (nFlag <= 4) {
            m_arrChannelState[nFlag] = 0;
        }
        if (4 == nFlag) {
            mMediaPlayerStatus = MediaPlayPause;
            if (mAudioUrlPlayer != null && mAudioUrlPlayer.isPlaying()) {
                mAudioUrlPlayer.pause();
            }
        } else {
        	NativeMethod.PauseChannel(nFlag);
        }

        return 0;
    }

    /**
     * Only stores the path; BeginRecord later hands it to the engine.
     */
    public int SaveRealMp3(String strFileName) {
        mStrRecFileName = strFileName;
        return 0;
    }
    
    public int EnableSaveRealMp3(boolean bRec) {
    	NativeMethod.EnableSaveRealMp3(bRec);
        return 0;
    }
    
    /**
     * Negative flags are ignored. In FAST_GAME_PLAY, the flag is matched against each pooled
     * player's audio session id and the first match is stopped and reset, so the id from
     * PlayLocalFile stops that one file. Nothing else is touched in that mode.
     */
    public int StopMp3Play(int nChannelFlag){
        
        if (nChannelFlag < 0) {
            Log.i(tag, "locwell StopMp3Play nFlag error,nChannelFlag=" + nChannelFlag);
            return 0;
        }
    
        if (mAppMode == FAST_GAME_PLAY) {// 按 session id 停止本地文件播放
        	for (int nIndex = 0; nIndex < MaxNoteChannel; nIndex += 1) {
                Log.i(tag, "locwell StopMp3Play nFlag=" + nChannelFlag + ",mLocalFilePlayer sessionid=" + mLocalFilePlayer[nIndex].getAudioSessionId());
                if (mLocalFilePlayer[nIndex].getAudioSessionId() == nChannelFlag) {
                    Log.i(tag, "locwell StopMp3Play nFlag=" + nChannelFlag);
                    
                    mLocalFilePlayer[nIndex].stop();
                    mLocalFilePlayer[nIndex].reset();
                    break;
                }

            }
            return 0;
        }

        if (nChannelFlag <= 4 && nChannelFlag >= 0)
        {
        	m_arrChannelState[nChannelFlag] = 0;
        }

        // Stopping channel 4 resets the player and clears status and length, so the next
        // GetStreamLen or StartPlayUrl prepares the saved URL again.
        if (4 == nChannelFlag) {
            Log.i(tag, "locwell StopMp3Play nChannelFlag=4");
            if (mAudioUrlPlayer != null) {
                mAudioUrlPlayer.stop();
                mAudioUrlPlayer.reset();
            }

            mMediaPlayerStatus = MediaPlayInit;
            mStreamLen = 0;
        } else {
    		// Local playback stays active while any of slots 0..3 is marked; stopping 1 while 3
    		// plays leaves it true.
    		bHaveLocalFilePlay = false;
    		for (int i=0;i<4;i++) {
    			if (m_arrChannelState[i] != 0) {
    				bHaveLocalFilePlay = true;
    			}
    		}
        	NativeMethod.StopMp3Play(nChannelFlag);
        }

        return 0;
    }
    
    /**
     * An exception from the engine is reported as -1.
     */
    public int GetPitch(){
        
        int nPitch;

        try {
            nPitch = NativeMethod.GetPitch();
        } catch (Exception e) {
            Log.i(tag, "locwell catch except GetPitch");
            nPitch = -1;
        }

        return nPitch;
    }
    
    public int SetSpeakerVol(int nVol) {
        return NativeMethod.SetSpeakerVol(nVol);
    }
    
    public void SetRealMp3Path(String strFileName) {
        mStrRecFileName = strFileName;
    }

    /**
     * Empty; the interrupt id is accepted with no effect.
     */
    public void Interrupt(int nInterruptid) {
    }
    
    /**
     * Sends the headset state through Invoke, which passes it on to the engine, before giving the
     * engine the recording path; a value of 2 from IsHeadSet is sent as 2.
     */
    public void BeginRecord() {
        int nHeadSet = IsHeadSet();

        Invoke(InvokCmd_NotifyHeadSetStatus, nHeadSet, 0, null);

        NativeMethod.SaveRealMp3(mStrRecFileName);
    }
    
    public int SetReverbType(int nType) {
    	NativeMethod.SetReverbType(nType);
        return 0;
    }

    public void SetMicVolRate(float fRate) {
    	NativeMethod.SetMicVolRate(fRate);
    }
    
    /**
     * The rate is kept in a field as well as passed to the engine.
     */
    public void SetBgVolRate(float fRate) {
        mfBgVolume = fRate;
    	NativeMethod.SetBgVolRate(fRate);
    }
    
	public boolean IsBeginPlay(){    
	    return NativeMethod.IsBeginPlay();
	}
	
	/**
	 * Starts the engine if it is not running before passing the data on.
	 */
	public int OpenAacStream( byte[] aacData, int nLen ){
        if(!isStarted){
		    Start();
        }
		return NativeMethod.OpenAacStream(aacData, nLen);
	}

	public void SetCpuLevel(int nLevel){
	  NativeMethod.SetCpuLevel(nLevel);
	}
	
    public void SaveRecord(String pszfilename) {
        NativeMethod.SaveRecord(pszfilename);
    }

    /**
     * Reads the plug broadcast's state extra: 0 means unplugged and 1 plugged, while the default 2
     * and other values do nothing. The engine is told only while local file playback is active.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if(intent.hasExtra("state")){
        		if(intent.getIntExtra("state", 2)==0){
        			if (bHaveLocalFilePlay) {
        				Invoke(InvokCmd_NotifyHeadSetStatus, 0, 0, null);
        			}
        			Log.i(tag, "locwell AudioDevice out");
        		}else if(intent.getIntExtra("state", 2)==1){
        			if (bHaveLocalFilePlay) {
        				Invoke(InvokCmd_NotifyHeadSetStatus, 1, 0, null);
        			}
        			Log.i(tag, "locwell  AudioDevice insert");
        		}
            }
        }
    }

    /**
     * Returns 1 with a wired headset, 0 without and 2 if no AudioManager can be obtained; it
     * relies on the context stored by GetInstance.
     */
    public int IsHeadSet(){
        if(mAudioMgr==null){
            mAudioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        
        if(mAudioMgr==null){
            return 2;
        }
        
        boolean bHeadSet = mAudioMgr.isWiredHeadsetOn();
        
        if(bHeadSet){
            return 1;
        }else{
            return 0;
        }
    }  
    
    /**
     * Ringing pauses every slot marked playing but keeps it marked. Idle after a ringing call
     * replays those slots through PlayMp3 with a null name. Off-hook only logs, so an outgoing
     * call pauses nothing.
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        switch (state) {  
            case TelephonyManager.CALL_STATE_IDLE:
            {
            	if (bIsCalling)
            	{
            		bIsCalling = false;
            		for (int i=0;i<5;i++)
            		{
            			if (1 == m_arrChannelState[i])
            			{
            				 // With a null name, slot 4 restarts the saved URL stream, and slots
            				 // 0..3 go to the engine as a resume.
            				 PlayMp3(null,i); 
            			}
            		}
                	
            	}
            	Log.i(tag, "locwell phone state idle");
            	break; 
            }
            case TelephonyManager.CALL_STATE_RINGING:
            {
            	Log.i(tag, "locwell phone state coming call");
            	bIsCalling = true;
            	for (int i=0;i<5;i++)
        		{
        			if (1 == m_arrChannelState[i])
        			{
        				PauseChannel(i);
        				m_arrChannelState[i] = 1;// 保留播放状态，挂断后恢复
        			}
        		}
            	
            	break; 
            	
            }
            case TelephonyManager.CALL_STATE_OFFHOOK:
            {
            	Log.i(tag, "locwell phone state listening");
            	break;
            	
            }
            
        } 
    } 
    
    //多路本地文件播放
    public int PlayLocalFile(String strFileName, int nFlag){

        // Returns -1 for a null name, a full pool or any setup error; otherwise it returns the
        // chosen player's audio session id, which StopMp3Play uses to find it.
        int nIndex;
        boolean bHasChannel = false;
        boolean bErr = false;
        int nSessionId = -1;
        
        if (strFileName == null)
        {
    	    return nSessionId;
        }

        // Takes the first player that is not playing; if all MaxNoteChannel players are busy,
        // nothing is played.
        for (nIndex = 0; nIndex < MaxNoteChannel; nIndex += 1) {
            if (!mLocalFilePlayer[nIndex].isPlaying()) {
                bHasChannel = true;
                break;
            }
        }

        if (!bHasChannel) {
            return nSessionId;
        }

        // Reset brings a reused player back to the idle state that setDataSource needs.
        mLocalFilePlayer[nIndex].stop();
        mLocalFilePlayer[nIndex].reset();
        mLocalFilePlayer[nIndex].setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mLocalFilePlayer[nIndex].setDataSource(strFileName);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            bErr = true;
        } catch (SecurityException e) {
            e.printStackTrace();
            bErr = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            bErr = true;
        } catch (IOException e) {
            e.printStackTrace();
            bErr = true;
        }

        if (bErr) {
            Log.i(tag, "locwell playUrl setDataSource error!");
            return nSessionId;
        }
        bErr = false;

        try {
            mLocalFilePlayer[nIndex].prepare();

            // Flag -100 plays at zero volume; any other flag plays at 0.8.
            if (-100 != nFlag ){
                mLocalFilePlayer[nIndex].setVolume(0.8f, 0.8f);
            } else {
                Log.i(tag, "locwell playUrl init!!!!!!!!!");
                mLocalFilePlayer[nIndex].setVolume(0.0f, 0.0f);
            }

            mLocalFilePlayer[nIndex].start();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            bErr = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            bErr = true;
        } catch (IOException e) {
            e.printStackTrace();
            bErr = true;
        }

        if (bErr) {
            Log.i(tag, "locwell playUrl prepare error!");
            return nSessionId;
        }

        // On completion the player is reset to idle, ready for its next setDataSource.
        mLocalFilePlayer[nIndex]
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        int nid = mp.getAudioSessionId();

                        Log.i(tag,
                                "locwell onCompletion nid=" + nid);
                        mp.reset();

                    }
                });

        nSessionId = mLocalFilePlayer[nIndex].getAudioSessionId();

        return nSessionId;
    }
    
    //url 音频流播放
    public int PlayUrl(String strFileName, int nFlag){
        
        // Prepares the shared URL player without starting it and returns the duration in seconds.
        // It returns 0 for a null name, and 0 with MediaPlayError when setup fails.
        Uri audioUrl;
        boolean bErr = false;
        int nLen = 0;
        
        if (strFileName == null)
        {
    	    return nLen;
        }

        mAudioUrlPlayer.stop();
        mAudioUrlPlayer.reset();

        boolean bStream = false;
        String strTmp = strFileName.toLowerCase();
        // Names that contain an http or https scheme anywhere, in any case, are opened as a Uri
        // with the context; anything else is opened as a plain path.
        if (strTmp.contains("http://") || strTmp.contains("https://")) {
            bStream = true;
        }

        audioUrl = Uri.parse(strFileName);
        mAudioUrlPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            if (bStream) {
            	mAudioUrlPlayer.setDataSource(mContext, audioUrl);
            } else {
            	mAudioUrlPlayer.setDataSource(strFileName);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            bErr = true;
        } catch (SecurityException e) {
            e.printStackTrace();
            bErr = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            bErr = true;
        } catch (IOException e) {
        	Log.i(tag, "locwell playUrl setDataSource error 444!");
            e.printStackTrace();
            bErr = true;
        }

        if (bErr) {
            Log.i(tag, "locwell playUrl setDataSource error!");
            mMediaPlayerStatus = MediaPlayError;
            return nLen;
        }
        
        // Listeners are attached after the data source is set, and the status becomes
        // MediaPlayBuffering before the blocking prepare.
        mAudioUrlPlayer.setOnBufferingUpdateListener(this);
        mAudioUrlPlayer.setOnSeekCompleteListener(this);
        mAudioUrlPlayer.setOnCompletionListener(this);
        
        mMediaPlayerStatus = MediaPlayBuffering;
        bErr = false;

        try {
        	mAudioUrlPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            bErr = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            bErr = true;
        } catch (IOException e) {
            e.printStackTrace();
            bErr = true;
        }
        
        if (bErr) {
            Log.i(tag, "locwell playUrl prepare error!");
            mMediaPlayerStatus = MediaPlayError;
            return nLen;
        }
        
        // The duration in ms is truncated to seconds, so 90500 gives 90; a duration under 1000 ms,
        // or -1 when unknown, gives 0.
        mStreamLen = mAudioUrlPlayer.getDuration() / 1000;
        Log.i(tag, "locwell StartUrlPlay len=" + mAudioUrlPlayer.getDuration()/ 1000);
        nLen = mStreamLen;
        
        return nLen;
    }
    
    /**
     * Returns 0 once started and -1 otherwise; the volume is 0.5 in GAME_PLAY and full in other
     * modes. Called by PlayMp3 for flag 4 with no name and by onSeekComplete.
     */
    public int StartPlayUrl(int nFlag){
        int nResult = -1;
        
        Log.i(tag,"locwell StartUrlPlay");
        // A length of 0 means the stream is not prepared, so it is prepared here before starting.
        // A missing URL or one that fails to prepare leaves nothing to start.
        if (mStreamLen == 0) {
        	PlayUrl(mStrStreamUrl, 4);
        	// MediaPlayError and MediaPlayInit both fall below MediaPlayBuffering, so either
        	// status stops the start here.
        	if (mMediaPlayerStatus < MediaPlayBuffering) {
        		return nResult;
        	}
        }

        try {
            mAudioUrlPlayer.start();
        } catch (Exception e) {
            Log.i("url", "locwell StartUrlPlay err!");
            mMediaPlayerStatus = MediaPlayError;
            return nResult;
        }

        mMediaPlayerStatus = MediaPlayPlaying;
        if (mAppMode == GAME_PLAY) {
        	mAudioUrlPlayer.setVolume(0.5f, 0.5f);
        } else {
        	mAudioUrlPlayer.setVolume(1.0f, 1.0f);
        }
        
        return 0;
    }

	/**
	 * Sets MediaPlayReady; PlayUrl prepares synchronously and does not register this callback.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		mMediaPlayerStatus = MediaPlayReady;
		Log.e(tag,"onPrepared");
	}

	/**
	 * Marks the URL stream finished; pool players use their own listener set in PlayLocalFile.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		int nid = mp.getAudioSessionId();
		mMediaPlayerStatus = MediaPlayOver;
		Log.e(tag,"onCompletion");
		 
		Log.e(tag,"11 locwell onCompletion nid=" + nid);
	}

	/**
	 * Stores the percentage for InvokCmd_GetProgress.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
		mBufferProgress = bufferingProgress;
	}
	
	/**
	 * Marks the seek as done and restarts playback, so a seek also resumes a paused stream.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
        Log.i(tag,"locwell seek completed");
        
        mMediaPlayerStatus = MediaPlaySeekEnd;
        StartPlayUrl(4);
	}
	
	public void BuildVocMp4(String strDstMp4Path,String strSrcMp4Path,String strMp3Path) {
		NativeMethod.BuildVocMp4(strDstMp4Path,strSrcMp4Path,strMp3Path);
    }
	
	public int GetAppMode() {
        return mAppMode;
    }
	
	/**
	 * Opens playback on all four Java devices with the speaker format read once at start. It then
	 * calls PlayAudio2 on each with a 10 ms sleep between rounds until isRendering is cleared, and
	 * finally stops every device.
	 */
	private class RenderThread extends Thread {
		
		@Override
		public void run() {
			setPriority(Thread.MAX_PRIORITY);
			for(int i=0;i<4;++i){
				m_JavaAPI[i].InitPlayback(spkSR, spkChannel);
			}

			while (isRendering) {
				for(int i=0;i<4;++i){
					m_JavaAPI[i].PlayAudio2();
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			Log.e(tag,"After Rendering!");
			for(int i=0;i<4;++i){
				m_JavaAPI[i].StopPlayback();
			}

		}
	}

	/**
	 * Only device 0 records, using the mic format read at start. It calls RecordAudio2 with a 10
	 * ms sleep between calls until isRecording is cleared, then stops recording.
	 */
	private class RecThread extends Thread {
		@Override
		public void run() {
			setPriority(Thread.MAX_PRIORITY); 

			m_JavaAPI[0].InitRecording( 1, micSR, micChannel);
			m_JavaAPI[0].StartRecording();


			while (isRecording) {
				m_JavaAPI[0].RecordAudio2();
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			Log.e(tag,"After Recording!");
			m_JavaAPI[0].StopRecording();
		}
	}
	
}
