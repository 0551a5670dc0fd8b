package welbetor.aidl;

oneway interface OnFileDownloadProgressListener {
	void onProgress(String vsid, int percent);
}
