package welbetor.aidl;

oneway interface OnBufferingUpdateListener {
	void onBufferingUpdate(int percent);
}
