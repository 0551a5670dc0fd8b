package welbetor.aidl;

oneway interface OnVideoSizeChangedListener {
	void onVideoSizeChanged(int width, int height);
}
