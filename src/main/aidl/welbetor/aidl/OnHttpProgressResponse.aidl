package welbetor.aidl;

import welbetor.Headers;

interface OnHttpProgressResponse {
	boolean onResponseHeader(int code, in Headers headers, long totalLen, int x, String msg);
	boolean onProgress(in byte[] data, int size);
	oneway void onResponseEnd(boolean flag);
}
