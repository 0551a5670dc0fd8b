package welbetor.aidl;

oneway interface OnFileListChangedListener {
	void onChanged(String vsid);
}
