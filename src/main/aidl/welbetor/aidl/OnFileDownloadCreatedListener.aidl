package welbetor.aidl;

oneway interface OnFileDownloadCreatedListener {
	void onCreated(String vsid);
}
