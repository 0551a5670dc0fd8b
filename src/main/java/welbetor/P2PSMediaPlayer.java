/*
 * Plays a stream pulled from a P2PSClient. One feeder thread routes each DataItem to an audio
 * player or a video player and reports buffering progress to a Handler. start() tears down any
 * earlier session, builds both track players and then launches PlayThread. Its loop first gathers
 * 100 frames, then delivers frames and sleeps longer as the players' buffered length nears its
 * target. The track players call back through IAVPlayerCtl to read a shared sync time from the
 * audio side and to return frames to the client, while static helpers query MediaCodecList for
 * decoders.
 */
package welbetor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import zensaren.P2PSClient;
import zensaren.P2PSClient.DataItem;
import zensaren.P2PSManager;

@SuppressLint("NewApi")
public class P2PSMediaPlayer implements IAVPlayerCtl {
	/**
	 * Runs the play loop at urgent-audio priority; a failure to raise the priority is ignored so
	 * playback still starts.
	 */
	static class PlayThread extends Thread{
		private P2PSMediaPlayer _player;
		PlayThread(P2PSMediaPlayer player)
		{
			_player=player;
		}
		public void run()
		{
			try{
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			}
			catch(Throwable e){
				//ignored
			}
			// Blocks until the loop ends through stop(); the reference is then dropped so the
			// finished thread no longer holds the player.
			_player._doRun();
			_player = null;
			super.run();			
			try {
				this.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Audio output latency from the platform, multiplied by 1000 in the constructor; it stays -1
	 * if the fallback reports -1.
	 */
	private int							_latency=0;

	private  P2PSClient					_client;
	private  Surface					_surface;
	private  VideoTrackPlayer			_vPlayer;
	private  AudioTrackPlayer			_aPlayer;
	private  Thread						_playThread;
	/**
	 * These flags are volatile because the play thread reads them while calls such as stop() and
	 * pause() write them from another thread.
	 */
	private  volatile boolean			_bufferring;
	private  volatile boolean			_quit;
	private  volatile boolean			_paused;
	private	 Handler					_handler;
	public static final int MSG_VIDEO_SIZE = 100;
	/**
	 * MSG_BUFFER_UPDATE carries the current frame count in arg1, or 0 when buffering restarts.
	 */
	static final int MSG_BUFFER_UPDATE = 101;
	static final int MSG_BUFFERR_FINISH = 103;
	public static final int MSG_AUDIO_INFO = 102;
	/**
	 * When set, video frames are handed back to the client instead of reaching the video player.
	 */
	private boolean						_noVideo;
	/**
	 * Returns true when any non-encoder codec whose name lacks the OMX.google. prefix lists
	 * exactly the given MIME type; below Jelly Bean it always returns false.
	 */
	public static boolean hasHardwareCodecForType(String type)
	{
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			boolean isLargerThanLollipop = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
			MediaCodecInfo[] mediaCodecInfos=null;
			int numCodecs;
			// Lollipop and later enumerate codecs through a MediaCodecList instance, while older
			// releases use the static index-based calls, hence the two branches.
			if(isLargerThanLollipop)
			{
				 MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
				 mediaCodecInfos = mediaCodecList.getCodecInfos();
				 numCodecs = mediaCodecInfos.length;
			}
			else
			{
				numCodecs = MediaCodecList.getCodecCount();
			}		
			for (int i = 0; i < numCodecs; i++) {
				MediaCodecInfo codecInfo = 
						isLargerThanLollipop?mediaCodecInfos[i]:MediaCodecList.getCodecInfoAt(i);
				if (codecInfo.isEncoder()) {
					continue;
				}
				
				if(codecInfo.getName().startsWith("OMX.google."))
				{
					continue;
				}
				String[] types = codecInfo.getSupportedTypes();
				if (types == null || types.length==0)
					continue;
				for (int j = 0; j < types.length; j++) {
					if(types[j].equals(type))
						return true;
				}
			}		
		}
		return false;
	}
	/**
	 * Builds a comma-separated list of decodable video formats, one group per matching decoder
	 * type; an avc decoder followed by an hevc decoder gives "h264,avc ,avc1,h265,hevc". Groups
	 * repeat when several decoders share a type, and the result is empty below Jelly Bean.
	 */
	public static String getSupportedVideoCodecList(boolean skipHevcDecoder)
	{
		String strCodecs="";
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			boolean isLargerThanLollipop = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
			MediaCodecInfo[] mediaCodecInfos=null;
			int numCodecs;
			if(isLargerThanLollipop)
			{
				 MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
				 mediaCodecInfos = mediaCodecList.getCodecInfos();
				 numCodecs = mediaCodecInfos.length;
			}
			else
			{
				numCodecs = MediaCodecList.getCodecCount();
			}		
			for (int i = 0; i < numCodecs; i++) {
				MediaCodecInfo codecInfo = 
						isLargerThanLollipop?mediaCodecInfos[i]:MediaCodecList.getCodecInfoAt(i);
				if (codecInfo.isEncoder()) {
					continue;
				}
				Log.v("P2PSService", "codec name: "+codecInfo.getName());
				{
					String[] types = codecInfo.getSupportedTypes();
					String strTypes="";
					for (int j = 0; types!=null&&j < types.length; j++) {
						strTypes+=types[j];
						strTypes+=",";
					}
					String name = codecInfo.getName();
					// With skipHevcDecoder, only the decoder named exactly OMX.google.hevc.decoder
					// is left out; other hevc decoders still add h265.
					if(skipHevcDecoder && name.equals("OMX.google.hevc.decoder"))
						continue;
					if(codecInfo.isEncoder())
						Log.v("P2PSService", "encoder types: "+strTypes);
					else
					Log.v("P2PSService", "decoder types: "+strTypes);
					if (types == null || types.length==0)
						continue;
					for (int j = 0; j < types.length; j++) {
						if(types[j].startsWith("video/"))
						{
							if(types[j].endsWith("/avc"))
							{
								//avc
								if(strCodecs.length()!=0)
									strCodecs+=",";
								strCodecs+="h264,avc ,avc1";
							}
							else if(types[j].endsWith("/hevc"))
							{
								//hevc
								if(strCodecs.length()!=0)
									strCodecs+=",";
								strCodecs+="h265,hevc";
							}
							else if(types[j].endsWith("/mp4v-es"))
							{
								//mp4v-es
								if(strCodecs.length()!=0)
									strCodecs+=",";
								strCodecs+="mp4v";
							}
							else if(types[j].endsWith("/3gpp"))
							{
								//h263
								if(strCodecs.length()!=0)
									strCodecs+=",";
								strCodecs+="h263 ";
							}
						}
					}
				}
			}		
		}
		return strCodecs;
	}
	/**
	 * Only the audio latency is worked out here; no players or threads exist until start().
	 */
	public P2PSMediaPlayer(Context ctx, P2PSClient client, Surface surface, Handler handler) {
		super();
		_client = client;
		_handler = handler;
		_surface = surface;
		AudioManager am = (AudioManager) ctx
				.getSystemService(Context.AUDIO_SERVICE);
	 
		// Get the media output latency (getOutputLatency is a hidden API)
		try {
			// Any failure of the reflective lookup or call, including the method being absent,
			// falls back to the P2PSManager value.
			Method m = am.getClass().getMethod("getOutputLatency",
					   int.class);
			_latency = (Integer) m.invoke(am, AudioManager.STREAM_MUSIC);
			_latency*=1000;	
		} catch (Throwable e) {
			_latency = P2PSManager.getAudioOutputLatency(AudioManager.STREAM_MUSIC);
			// -1 is kept as it is, so it does not become -1000.
			if(_latency!=-1)
				_latency*=1000;
		  e.printStackTrace();
		}
		Log.v("P2PSMediaPlayer", "Latency: "+_latency);
		
	}
	/**
	 * Both sizes read 0 until start() has created the video player.
	 */
	public int getWidth() {
		if(_vPlayer==null)
			return 0;
		return _vPlayer.getWidth();
	}
	public int getHeight() {
		if(_vPlayer==null)
			return 0;
		return _vPlayer.getHeight();
	}

	public void setNoVideo(boolean noVideo) {
		_noVideo = noVideo;
	}
	public boolean getNoVideo()
	{
		return _noVideo;
	}
	
	public void start() {
		// stop() runs first so a second start() joins the old thread and closes the old players
		// before new ones replace them.
		stop();
		_quit = false;	
		_paused = false;
		
		// The loop starts in buffering mode, so it collects frames before delivering any.
		_bufferring = true;

		// Both players are created and started before the play thread, because the loop pushes
		// frames into them.
		_aPlayer = new AudioTrackPlayer(this, this._latency);
		_aPlayer.start();		

		_vPlayer = new VideoTrackPlayer(this);
		_vPlayer.setSurface(_surface);
		_vPlayer.start();
		
		_playThread = new PlayThread(this);
		_playThread.start();
	}

	/**
	 * Play loop: pulls frames from the client, hands them to the audio and
	 * video players and keeps the buffer filled up to the target length.
	 */
	protected void _doRun() {
		
		List<DataItem> framesToDeliver = new LinkedList<DataItem>();
		// Polls every 5 ms until the client is ready; stop() ends this wait through _quit.
		while(!_client.ready() && !_quit)
		{
			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) {
			}
		}
		boolean needLongSleep=false;
		// Timeout for getRaw; it stays -1 until the first delivery pass computes a value.
		int timeout=-1;
		boolean eofSent=false;
		while (true) {
			if (_quit) {
				break;
			}
			
			if(!needLongSleep)
			{
				// getRaw appends to the list, so comparing with oldCount shows whether new frames
				// arrived.
				int oldCount = framesToDeliver.size();
				_client.getRaw(framesToDeliver, timeout);
				
				// End of stream means nothing was fetched and the client has stopped; null frames
				// tell both players, and eofSent makes this happen once.
				boolean cacheIsEmpty = framesToDeliver.isEmpty() && _client.stopped();
				
				if(cacheIsEmpty && !eofSent)
				{
					_vPlayer.pushFrame(null);//eof
					_aPlayer.pushFrame(null);
					eofSent = true;
				}
				boolean eof = cacheIsEmpty;
				// While buffering, frames are held back until 100 are queued or the stream ends,
				// with a progress message only when the count grew.
				if(_bufferring && framesToDeliver.size()<100 && !eof)
				{
					if (oldCount != framesToDeliver.size())
					{
						Message msg = new Message();
						msg.what = MSG_BUFFER_UPDATE;
						msg.arg1 = framesToDeliver.size();
						_handler.sendMessage(msg);
					}
					try {
						Thread.sleep(5);
					} catch (InterruptedException ex) {
					}
					continue;
				}
			}
			// Recorded before draining, so the short sleep happens only when this pass fetched
			// nothing.
			boolean empty = framesToDeliver.isEmpty();
			while(!framesToDeliver.isEmpty())
			{
				DataItem item = framesToDeliver.get(0);
				framesToDeliver.remove(0);
				deliverFrame(item);
			}
	        // Compared with getBufferLength(), which scales the players' values by 1000. Below
	        // target, the getRaw timeout is the shortfall divided by 1000, so a buffer of
	        // 10,000,000 gives 20000. At or above target, the next pass skips fetching and sleeps
	        // 1000 ms.
	        final long targetBufferLength = 30000000;
			long bufferLength = getBufferLength();
			if(bufferLength>=targetBufferLength)
			{
				needLongSleep = true;
				timeout = 1000;
			}
			else
			{
				timeout = (int)(((targetBufferLength-bufferLength)/1000));			
				// Reached when the shortfall is under 1000, since integer division then gives 0.
				if(timeout<=0)
				{
					needLongSleep=false;
					timeout=1000;	
				}
				else
				{	
					needLongSleep=false;
				}
			}
			// The first pass after buffering reports completion. Later, a buffer under 100 before
			// end of stream switches back to buffering and restarts the loop at once.
			if(_bufferring)
			{
				_bufferring=false;
				_handler.sendEmptyMessage(MSG_BUFFERR_FINISH);
			}
			else if(bufferLength<100 && !eofSent)
			{
				_bufferring=true;
				Message msg = new Message();
				msg.what = MSG_BUFFER_UPDATE;
				msg.arg1 = 0;
				_handler.sendMessage(msg);			
				needLongSleep=false;
				continue;
			}
			if ((empty||needLongSleep) && !_quit) {
				try {
					if(needLongSleep)
						Thread.sleep(1000);
					else Thread.sleep(5);
				} catch (InterruptedException ex) {
				}
			}
		}
	}
	
	public void setSurface(Surface surface)
	{
		// Synchronized so that storing the surface and forwarding it to the video player happen as
		// one step.
		synchronized (this) {
			_surface = surface;
			if(_vPlayer!=null)
				_vPlayer.setSurface(surface);			
		}
	}
	public boolean bufferring()
	{
		return _bufferring;
	}
	public void pause() {
		// Both players are created and cleared together, so checking the video player also covers
		// the audio one.
		if(_vPlayer!=null)
		{
			_vPlayer.pause(true);
			_aPlayer.pause(true);
		}
		_paused = true;
	}

	/**
	 * Reports the larger of the two players' positions, with -1 mapped to 0; video 4000 and audio
	 * -1 give 4000.
	 */
	public long getTime() {		
		if(_vPlayer==null)
			return 0;
		long t=_vPlayer.getTime();
		long t2=_aPlayer.getTime();
		t= t>t2?t:t2;
		if(t==-1)
			t=0;
		return t;
	}
	/**
	 * Takes the larger of the two players' buffered amounts, each multiplied by 1000, or 0 when
	 * not started.
	 */
	public long getBufferLength()
	{
		if(_vPlayer==null)
			return 0;
		long vl = _vPlayer.getBufferLength()*1000;
		long al = _aPlayer.getBufferLength()*1000;
		
		return vl>al?vl:al;
	}

	/**
	 * Resuming a stopped player starts a whole new session instead of unpausing.
	 */
	public void resume() {
		_paused = false;
		if(_vPlayer!=null)
		{
			_vPlayer.pause(false);
			_aPlayer.pause(false);
		}
		else start();
	}

	/**
	 * Playback has ended only when both players report end.
	 */
	public boolean eof()
	{
		if(_vPlayer==null)
			return false;
		return _vPlayer.eof()&&_aPlayer.eof();
	}
	public void stop() {		
		// _quit is set before the interrupt and join so the loop leaves at its next check. Joining
		// first means the thread no longer pushes frames once the players are closed.
		_quit=true;
		if(_playThread!=null)
		{
			_playThread.interrupt();

			try {
				_playThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			_playThread=null;
		}
		if(_vPlayer!=null)
			_vPlayer.close();
		if(_aPlayer!=null)
			_aPlayer.close();
		_vPlayer = null;
		_aPlayer = null;
		_bufferring = false;
	}

	@SuppressLint("NewApi")
	private void deliverFrame(DataItem item) {
		if(item.type==0||item.type==2
				||item.type==4)
		{
			if(_noVideo)
			{
				_client.releaseDataItem(item);
			}
			else
			{
				_vPlayer.pushFrame(item);
			}
		}
		else if(item.type==1||item.type==3
				||item.type==5)
		{
				_aPlayer.pushFrame(item);
		}
		else if(item.type == 8)
		{
			_aPlayer.pushFrame(null);	
			_vPlayer.pushFrame(null);
			_client.releaseDataItem(item);
		}
		else
		{
			_client.releaseDataItem(item);
		} 
	}
	@Override
	public long getSyncTime() {
		return _aPlayer.getSoundPlayer().getTimeStamp();
	}
	@Override
	public boolean setSyncTime(long time) {
		return _aPlayer.getSoundPlayer().setTimeStamp(time);
	}
	@Override
	public void freeFrame(DataItem item) {
		_client.releaseDataItem(item);
	}
	@Override
	public void notifyVideoInfo(int width, int height, int videoSarNum,
			int videoSarDen) {
		_handler.sendEmptyMessage(MSG_VIDEO_SIZE);
	}
	@Override
	public void notifyAudioInfo(int sampleRate, int channelCount) {
		_handler.sendEmptyMessage(MSG_AUDIO_INFO);	
	}
	@Override
	public void notifySyncTimeChanged() {
		_vPlayer.notifySyncTimeChanged();
	}
}
