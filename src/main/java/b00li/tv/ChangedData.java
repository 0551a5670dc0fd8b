/*
 * Describes one change to a keyed item: the key, whether it is new, updated or deleted (0, 1, 2),
 * and the payload.
 */
package b00li.tv;

import android.support.annotation.NonNull;

public class ChangedData<K, T> implements Comparable<ChangedData>
{
	public K getKey()
	{
		return key;
	}

	public int getChangedType()
	{
		return changedType;
	}

	public T getData()
	{
		return data;
	}

	/**
	 * Hashing, equality and ordering use only the key, so two changes to the same key collide in a
	 * set regardless of type or data.
	 */
	@Override
	public int hashCode()
	{
		return key.hashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof ChangedData))
			return false;

		ChangedData other = (ChangedData)o;
		return key.equals(other.key);
	}

	public ChangedData(K key, int changedType, T data)
	{
		this.key = key;
		this.changedType = changedType;
		this.data = data;
	}

	public ChangedData<K, T> assign(@NonNull ChangedData<K, T> source)
	{
		key = source.key;
		changedType = source.changedType;
		data = source.data;
		return this;
	}

	/**
	 * Throws ClassCastException unless K is Comparable.
	 */
	@Override
	public int compareTo(@NonNull ChangedData another)
	{
		return ((Comparable)key).compareTo(another.key);
	}

	public static final int changedTypeNew = 0;
	public static final int changedTypeUpdate = 1;
	public static final int changedTypeDelete = 2;

	private K key;
	private int changedType;
	private T data;
}
