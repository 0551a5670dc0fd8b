package welbetor.aidl;

oneway interface OnFileDownloadFailedListener {
	void onFailed(String vsid);
}
