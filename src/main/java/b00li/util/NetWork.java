/*
 * Runs single HTTP GET requests on background threads and reports each outcome back on the thread
 * that created the worker. checkDomain and getJSONFromServer each build a WorkDetect thread, start
 * it and record it in listWork so destroy can interrupt them all. The worker resolves the URL's
 * host, connects, and posts a Message to a Handler made in its constructor. procMsg then turns
 * that message into a Result for NetWorkState, or into body text or an exception for
 * IDataCallBack. Status mode only checks the response code, while data mode also reads the body.
 */
package b00li.util;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetWork {
	private static final String TAG= "NetWork";

	/**
	 * Outcome of a status check: connected is true only for HTTP 200, code is the response code or
	 * 1 when the request threw, message holds the resolved IP text (empty if resolution never
	 * happened), and host is the URL string the worker used.
	 */
	public static class Result {
		public boolean connected;
		public int code;
		public String message;
		public String host;

		public Result() {

		}

		public Result(boolean connected, int code) {
			this.connected = connected;
			this.code = code;
		}

		public Result(boolean connected, int code, String message) {
			this.connected = connected;
			this.code = code;
			this.message = message;
		}

		public Result(boolean connected, int code, String message, String host) {
			this.connected = connected;
			this.code = code;
			this.message = message;
			this.host = host;
		}
	}

	public interface NetWorkState {
		public void onChangStatu(Result result);
	}

	public interface IDataCallBack {
		public void onData(String data);

		public void onError(Exception e);
	}

	/**
	 * Holds only the most recently started worker; listWork keeps every worker started since the
	 * last destroy, finished ones included.
	 */
	private WorkDetect detect = null;
	private List<WorkDetect> listWork = new ArrayList<WorkDetect>();

	public void checkDomain(String domain, NetWorkState netWork) {
		//检查域名是否互通
		detect = new WorkDetect(domain, netWork);
		detect.start();
		listWork.add(detect);
	}

	/**
	 * The body is handed over as raw text decoded as UTF-8; nothing here parses it.
	 */
	public void getJSONFromServer(String domain, IDataCallBack iDataCallBack) {
		detect = new WorkDetect(domain, iDataCallBack);
		detect.start();
		listWork.add(detect);
	}

	/**
	 * Messages a worker has already posted stay queued on its Handler, so callbacks may still run
	 * after this call.
	 */
	public void destroy() {
		if (listWork != null) {
			Iterator<WorkDetect> iter = listWork.iterator();
			while (iter.hasNext()) {
				WorkDetect work = iter.next();
				work.interrupt();
				iter.remove();
			}
		}
	}

	public class WorkDetect extends Thread {

		private String _domain;
		private NetWorkState _workStateCallBack;
		private Handler _handler;
		private IDataCallBack _iDataCallBack;
		/**
		 * True selects data mode (read the body, report through _iDataCallBack) and false selects
		 * status mode (report through _workStateCallBack); only the constructor sets it.
		 */
		private boolean _readResponse = false;
		private HttpURLConnection httpURLConnection;

		private static final int CONNECTED_SERVER_SUCCESS = 1001;
		private static final int CONNECTED_SERVER_FAILED = 1002;
		private static final int ON_DATA_SUCCESS = 1003;
		private static final int ON_DATA_FAILED = 1004;

		public WorkDetect(String domain, IDataCallBack iDataCallBack) {
			_iDataCallBack = iDataCallBack;
			_domain = domain;
			_readResponse = true;
			// A Handler built without a Looper binds to the constructing thread's Looper, so the
			// constructor must run on a thread that has one, and every callback runs there instead
			// of on the worker.
			_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					procMsg(msg);
				}
			};
		}

		public WorkDetect(String domain, NetWorkState netWorkState) {
			_workStateCallBack = netWorkState;
			_domain = domain;
			_readResponse = false;
			_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					procMsg(msg);
				}
			};
		}

		private void procMsg(Message msg) {
			switch (msg.what) {
			case CONNECTED_SERVER_SUCCESS: {
				excuteCallBak(true, msg.arg1, (String) msg.obj);
			}
				break;

			case CONNECTED_SERVER_FAILED: {

				excuteCallBak(false, msg.arg1, (String) msg.obj);
			}
				break;

			case ON_DATA_SUCCESS: {
				String data = (String) msg.obj;
				if (_iDataCallBack != null) {
					_iDataCallBack.onData(data);
				}
			}
			break;

			case ON_DATA_FAILED: {
				if (_iDataCallBack != null) {
					// A non-200 reply in data mode carries the IP string in obj rather than an
					// exception, so a 404 surfaces as an Exception reading "HTTP response
					// code:404".
					_iDataCallBack.onError(msg.obj instanceof Exception ? (Exception) msg.obj : new Exception("HTTP response code:"+msg.arg1));
				}
			}
			break;

			default: {
				break;
			}
			}
		}

		private void excuteCallBak(boolean connected, int code, String message) {
			if (_workStateCallBack != null) {
				_workStateCallBack.onChangStatu(new Result(connected, code, message, _domain));
			}
		}
		
		@Override
		public void run() {
			String ip = "";
			InputStream instream = null;
			InputStreamReader reader = null;
			try {
				if(_domain == null) {
					_domain = "http://www.baidu.com";
				}
				URL url = new URL(_domain);
				// Resolving the host first lets each status message carry the IP; if resolution
				// throws, ip stays empty and the generic catch reports failure.
				ip = InetAddress.getByName(url.getHost()).getHostAddress();
				Logger.log(Log.VERBOSE, "domain:" + url.getHost() + ",resolve ip:"+ip);
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setRequestProperty("User-Agent", "Android Application:"+ Build.VERSION.SDK_INT);
				httpURLConnection.setRequestProperty("Connection", "close");
				httpURLConnection.setConnectTimeout(30 * 1000); // 30 s
				httpURLConnection.setReadTimeout(30 * 1000);
				httpURLConnection.connect();
				int code =	httpURLConnection.getResponseCode();	
				Message msg = new Message();
				// Only status 200 counts as success; a 204 or a 500 both take the failure branch,
				// with the code in arg1.
				if (code != 200) {
					if(_readResponse)
					{
						msg.what = ON_DATA_FAILED;
						msg.arg1 = code;
						msg.obj = ip;
						_handler.sendMessage(msg);
					} else {
						msg.obj = ip;
						msg.what = CONNECTED_SERVER_FAILED;
						msg.arg1 = code;
						_handler.sendMessage(msg);
					}
				} else {
					if(!_readResponse) {
						msg.what = CONNECTED_SERVER_SUCCESS;
						msg.obj = ip;
						msg.arg1 = code;
						_handler.sendMessage(msg);
					} else {
							// Reads up to 1024 chars per call until end of stream and appends each
							// chunk, so onData receives the whole body as one String.
							char[] buffer = new char[1024];
							instream = httpURLConnection.getInputStream();
							reader = new InputStreamReader(instream, "utf8");
							String data = new String();
							while (true) {
								int readLen = reader.read(buffer);
								if (readLen == -1)
									break;
								data = data.concat(new String(buffer, 0, readLen));
							}
							msg.what = ON_DATA_SUCCESS;
							msg.obj = data;
							_handler.sendMessage(msg);
					}
				}
				
			} catch (MalformedURLException e) {
				Log.v("NetWork", "checked Network Internet Failed,MalformedURLException");
				// A malformed URL fails before resolution, so status mode reports code 1 with an
				// empty IP, while data mode passes the exception itself as obj with arg1 0.
				if(_readResponse) {
					if (_iDataCallBack != null)
						_handler.obtainMessage(ON_DATA_FAILED, e).sendToTarget();
				} else {
					_handler.obtainMessage(CONNECTED_SERVER_FAILED, 1, 0, ip).sendToTarget();
				}
				e.printStackTrace();
			} catch (Exception e) {
				Log.v("NetWork", "checked Network Internet Failed");
				if(_readResponse) {
					if (_iDataCallBack!=null) {
						_handler.obtainMessage(ON_DATA_FAILED, e).sendToTarget();
					}
				}
				else {
					_handler.obtainMessage(CONNECTED_SERVER_FAILED, 1, 0, ip).sendToTarget();
				}
				e.printStackTrace();
			} finally {
				// 断开连接
				if (httpURLConnection != null) {
					// Errors while closing streams are only logged, so disconnect below still
					// runs.
					try {
						if (httpURLConnection.getInputStream() != null) {
							httpURLConnection.getInputStream().close();
						}
						if(reader != null) {
							reader.close();
						}
						if(instream != null) {
							instream.close();
						}
					} catch (Exception e) {
							e.printStackTrace();
							  Log.e(TAG, "Close InputStream failed");
						}
				    httpURLConnection.disconnect();
					Thread.currentThread().interrupt();
				}
			}

		}

	}
}
