/*
 * Holds a start offset and a size and lets Android parcel them. writeToParcel writes the long and
 * then the int, and readFromParcel and CREATOR read them back in that same order, so the two must
 * stay aligned.
 */
package welbetor;

import android.os.Parcel;
import android.os.Parcelable;

public class Range implements Parcelable {
	public long start;
	public int size;
	public Range(long s, int l)
	{
		start = s;
		size = l;
	}
	/**
	 * Empty range that CREATOR fills from the parcel.
	 */
	public Range()
	{
		start = 0;
		size = 0;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel p, int flags)
	{
        p.writeLong(start);
        p.writeInt(size);
	}
	public void readFromParcel(Parcel p)
	{
        start = p.readLong();
        size = p.readInt();
	}
	public static final Creator<Range> CREATOR =
	        new Creator<Range>() {
	            public Range createFromParcel(Parcel p) {
	                Range range = new Range();
	                range.readFromParcel(p);
	                return range;
	            }

	            public Range[] newArray(int size) {
	                return new Range[size];
	            }
	        };
}
