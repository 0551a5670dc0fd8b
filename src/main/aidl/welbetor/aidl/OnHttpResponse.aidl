package welbetor.aidl;

oneway interface OnHttpResponse {
	void onData(boolean error, boolean flag2, in byte[] data);
}
