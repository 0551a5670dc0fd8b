/*
 * HashSet of changes keyed by item key; put replaces an existing entry, because add alone keeps
 * the old one.
 */
package b00li.tv;

import java.util.HashSet;

public class ChangedDataSet<K, T> extends HashSet<ChangedData<K, T>>
{
	public ChangedDataSet<K, T> join(ChangedDataSet<K, T> set)
	{
		this.addAll(set);
		return this;
	}

	public ChangedDataSet<K, T> put(ChangedData<K, T> data)
	{
		if (!this.add(data))
		{
			this.remove(data);
			this.add(data);
		}

		return this;
	}
}
