/*
 * Sorted String-to-String header map that can cross Android Parcels and be flattened into one
 * array; as a TreeMap, its keys come out in natural order.
 */
package welbetor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.TreeMap;

public class Headers extends TreeMap<String,String> implements android.os.Parcelable{
    /**
     * Alternates keys and values in key order; for example, {A=1, B=2} becomes [A, 1, B, 2], and
     * an empty map gives an empty array.
     */
    public String[] toArray()
    {
        String[] array = new String[size() * 2];
        int cursor = 0;
        for (String key : keySet())
        {
            array[cursor++] = key;
            array[cursor++] = get(key);
        }
        return array;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeMap(this);
    }

    public void putKV(String k,String v){put(k,v);}

    public static final Parcelable.Creator<Headers> CREATOR = new Parcelable.Creator<Headers>() {
        @Override
        public Headers createFromParcel(Parcel parcel) {
            Headers headers = new Headers();
            headers.readFromParcel(parcel);
            return headers;
        }

        @Override
        public Headers[] newArray(int i) {
            return new Headers[i];
        }
    };

    /**
     * Adds the entries that writeToParcel wrote to this map; CREATOR calls it on a new instance.
     */
    public void readFromParcel(Parcel p){
        p.readMap(this,null);
    }
}
