/*
 * Carries time information about one file (id, time codes, duration and live and time-shift flags)
 * across a Parcel. writeToParcel and readFromParcel must handle the fields in the same order.
 * CREATOR builds a fresh instance and fills it through readFromParcel.
 */
package zensaren;

import android.os.Parcel;
import android.os.Parcelable;

public class FileTimeInfo implements Parcelable {
    public String vsid;
    public double startTimeCode;
    public double endTimeCode;
    public int duration;
    public boolean hasTimeShift;
    public boolean inTimeShift;
    public boolean live;

    public double oldestTimeCode;
    public double latestTimeCode;

    public static final Parcelable.Creator<FileTimeInfo> CREATOR = new Parcelable.Creator<FileTimeInfo>() {

        @Override
        public FileTimeInfo createFromParcel(Parcel source) {

            FileTimeInfo result = new FileTimeInfo();
            result.readFromParcel(source);
            return result;
        }

        @Override
        public FileTimeInfo[] newArray(int size) {

            return new FileTimeInfo[size];
        }

    };

    @Override
    public int describeContents() {

        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.vsid);

        dest.writeDouble(this.startTimeCode);
        dest.writeDouble(this.endTimeCode);
        dest.writeInt(this.duration);
        // Booleans travel as ints: true writes 1, false writes 0.
        dest.writeInt(this.hasTimeShift ? 1 : 0);
        dest.writeInt(this.inTimeShift ? 1 : 0);
        dest.writeInt(this.live ? 1 : 0);

        dest.writeDouble(this.oldestTimeCode);
        dest.writeDouble(this.latestTimeCode);

    }

    public void readFromParcel(Parcel source) {

        // The read order must mirror writeToParcel exactly: a string, two doubles, an int, three
        // flag ints, then two doubles.
        this.vsid = source.readString();

        this.startTimeCode = source.readDouble();
        this.endTimeCode = source.readDouble();
        this.duration = source.readInt();
        // Any nonzero int reads back as true, matching the 1 written for true.
        this.hasTimeShift = source.readInt() != 0;
        this.inTimeShift = source.readInt() != 0;
        this.live = source.readInt() != 0;

        this.oldestTimeCode = source.readDouble();
        this.latestTimeCode = source.readDouble();

    }

}
