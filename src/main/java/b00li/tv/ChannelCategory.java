/*
 * Describes a channel category as a range of channel indices starting at _channelStartIndex and
 * covering _count channels, with its own position _index and an undefined flag; categories sort by
 * name.
 */
package b00li.tv;

import android.support.annotation.NonNull;

public class ChannelCategory implements Comparable<ChannelCategory> {
	String _name;
	int _channelStartIndex;
	int _count;
	boolean _undefined;
	int _index;

	@Override
	public int compareTo(@NonNull ChannelCategory c2) {
		return _name.compareTo(c2._name);
	}

	public ChannelCategory(String name, int channelStartIndex, int count, boolean undefined, int index) {
		_name = name;
		_channelStartIndex = channelStartIndex;
		_count = count;
		_undefined = undefined;
		_index = index;
	}

	public String getName() {
		return _name;
	}

	public int getChannelStartIndex() {
		return _channelStartIndex;
	}

	public int getCount() {
		return _count;
	}

	public boolean isUndefined() { return _undefined; }

	public int getIndex() {
		return _index;
	}
}
