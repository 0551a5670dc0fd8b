// Stands in for the native p2psclient engine (libp2psclient): its P2PSManager, one per P2PSService.
// This engine has no P2P, no local proxy, no event queue and no downloads. Its HTTP reads are plain
// HttpURLConnection requests on a worker thread; its RTMFP reads fail as with an unreachable RTMFP host.
package p2psengine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import welbetor.Headers;
import welbetor.Interfaces;
import welbetor.Range;
import zensaren.P2PSManager;

@Implements(P2PSManager.class)
public class ShadowP2PSManager {
	private int _maxDownloads;

	@Implementation
	protected boolean open(String cfgFile) {
		return true;
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected void enableEventsQueue(boolean enable) {
	}

	@Implementation
	protected boolean pullEvent(P2PSManager.P2PSMgrEventInfo info) {
		return false;
	}

	@Implementation
	protected boolean createDownload(String referer, String vsid, String fileGUID, int format, int ts) {
		return false;
	}

	@Implementation
	protected boolean existsFile(String fileId) {
		return false;
	}

	@Implementation
	protected String getFileInfo(String fileId) {
		return null;
	}

	@Implementation
	protected String getFiles() {
		return "{\"files\":[]}";
	}

	@Implementation
	protected boolean removeFile(String fileId) {
		return false;
	}

	@Implementation
	protected int getProxyPort() {
		return 0;
	}

	@Implementation
	protected void setAllowP2P(boolean allow) {
	}

	@Implementation
	protected void allowDownload(boolean allow) {
	}

	@Implementation
	protected void setMaxDownload(int maxCount) {
		_maxDownloads = maxCount;
	}

	@Implementation
	protected int getMaxDownloads() {
		return _maxDownloads;
	}

	@Implementation
	protected boolean setDownloadType(String vsid, int start, boolean isOpen, String streamDir) {
		return false;
	}

	@Implementation
	protected boolean cacheSpaceTooSmall() {
		return false;
	}

	@Implementation
	protected boolean addCacheRoot(String path, boolean defRoot) {
		return false;
	}

	@Implementation
	protected boolean removeCacheRoot(String path, boolean defRoot) {
		return false;
	}

	@Implementation
	protected String getCacheRoots() {
		return "";
	}

	@Implementation
	protected void setAllowRtmfpGet(boolean allow) {
	}

	@Implementation
	protected static int getAudioOutputLatency(int streamType) {
		return -1;
	}

	@Implementation
	protected void setVMSReferer(String referer) {
	}

	@Implementation
	protected void setVMSCrossDomainToken(String token) {
	}

	/** GET of ext (absolute, or relative to path); one onData with the whole body, or the error form. */
	@Implementation
	protected void readHttpRtmfpFile(final String path, String vsid, final String ext, final Interfaces.OnHttpResponse callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] body = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) resolve(path, ext).openConnection();
					try {
						int status = conn.getResponseCode();
						if (status >= 200 && status < 300)
							body = readAll(conn.getInputStream());
					} finally {
						conn.disconnect();
					}
				} catch (IOException e) {
					body = null;
				}
				if (body != null)
					callback.onData(false, false, body);
				else
					callback.onData(true, false, null);
			}
		}, "p2ps-http").start();
	}

	/** Streamed GET of vsid (absolute, or relative to path): header, then chunks with their byte counts, then the end. */
	@Implementation
	protected void readHttpRanges(final String path, final String vsid, final Headers headers, final Range[] ranges,
			final Interfaces.OnHttpProgressResponse callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn;
				int status;
				try {
					conn = (HttpURLConnection) resolve(path, vsid).openConnection();
					if (headers != null) {
						for (Map.Entry<String, String> h : headers.entrySet())
							conn.setRequestProperty(h.getKey(), h.getValue());
					}
					if (ranges != null && ranges.length > 0) {
						StringBuilder r = new StringBuilder("bytes=");
						for (int i = 0; i < ranges.length; i++) {
							r.append(i == 0 ? "" : ",").append(ranges[i].start).append('-');
							if (ranges[i].size > 0)
								r.append(ranges[i].start + ranges[i].size - 1);
						}
						conn.setRequestProperty("Range", r.toString());
					}
					status = conn.getResponseCode();
				} catch (IOException e) {
					callback.onResponseHeader(-1, null, -1, -1, e.toString());
					return;
				}
				try {
					Headers respHeaders = new Headers();
					for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
						if (h.getKey() != null)
							respHeaders.put(h.getKey(), String.join(", ", h.getValue()));
					}
					if (!callback.onResponseHeader(status, respHeaders, conn.getContentLengthLong(), 0, conn.getResponseMessage()))
						return;
					boolean whole = false;
					InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
					if (in == null) {
						whole = true;
					} else {
						try {
							byte[] buf = new byte[64 * 1024];
							int n;
							while (true) {
								n = in.read(buf);
								if (n < 0) {
									whole = true;
									break;
								}
								if (n > 0 && !callback.onProgress(Arrays.copyOf(buf, n), n))
									break;
							}
						} catch (IOException e) {
							whole = false;
						} finally {
							in.close();
						}
					}
					callback.onResponseEnd(whole);
				} catch (IOException e) {
					callback.onResponseEnd(false);
				} finally {
					conn.disconnect();
				}
			}
		}, "p2ps-http").start();
	}

	/** No RTMFP here: the read fails as it does when the RTMFP host cannot be reached. */
	@Implementation
	protected void readRtmfpRanges(final String path, String vsid, Headers headers, Range[] range, int localPort,
			final Interfaces.OnHttpProgressResponse callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.onResponseHeader(-1, null, -1, -1, "RTMFP host unreachable: " + path);
			}
		}, "p2ps-rtmfp").start();
	}

	static URL resolve(String root, String url) throws IOException {
		return new URL(root == null ? null : new URL(root), url);
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[16 * 1024];
			int n;
			while ((n = in.read(buf)) >= 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
