package welbetor.aidl;

oneway interface OnFileDownloadFinishedListener {
	void onDownloadFinished(String vsid);
}
