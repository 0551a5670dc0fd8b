/*
 * Models analytics data as a tree of named properties whose values are GrabValue nodes. Adding or
 * removing a child updates this object's changed and has-value counts, and those counts reach the
 * parent through the counters in GrabValue. Subclasses declare their schema by calling
 * defineProperty in their constructors and keeping the returned nodes in typed fields. The reset
 * methods recurse to the leaves, and leaf decrements clear the container counts on the way back
 * up.
 */
package b00li.analytics;

import java.util.HashMap;
import java.util.Map;

public class GrabObject extends GrabValue {

	/**
	 * Property name to child node; each child's _parent points back to this object.
	 */
	private Map<String,GrabValue> _values = new HashMap<String,GrabValue>();
	
	public GrabObject(boolean mustHasValue){
		super(mustHasValue);
	}
	
	/**
	 * A node can belong to only one parent, and names must be unique. Both violations throw Error
	 * rather than an exception. An already changed or filled child raises this object's counts at
	 * once, so attaching it keeps ancestor counts consistent.
	 */
	public GrabValue defineProperty(String name,GrabValue value)
	{
		if(value._parent != null)
			throw new Error("Value to add alreay has a parent");
		
		if(_values.containsKey(name))
			throw new Error("Property name already exists");
		
		_values.put(name, value);
		
		value._parent = this;
		
		if( value.getChanged())
			incChanged();
		
		if(value.getHasValue())
			incHasValue();
		
		return value;
	}
	
	/**
	 * Undoes exactly what defineProperty added to the counts before detaching the child, so the
	 * node can be defined again elsewhere; an unknown name is ignored.
	 */
	public GrabObject undefineProperty(String name)
	{
		GrabValue value = _values.get(name);
		
		if(value == null)
			return this;
		
		if(value.getChanged())
			decChanged();
		
		if(value.getHasValue())
			decHasValue();
			
		value._parent = null;
		
		_values.remove(name);		
		
		return this;
	}
	
	public GrabValue at(String name)
	{
		GrabValue v = _values.get(name);
		if(v == null)
			throw new Error("Can't find property: " + name);
		
		return v;
	}
	
	/**
	 * The cast throws ClassCastException if the named property is not a GrabBoolean, and the same
	 * rule holds for the number and string overloads below.
	 */
	public GrabObject setValue(String name,boolean value)
	{
		GrabValue v = _values.get(name);
		if(v == null)
			throw new Error("Boolean property " + name + " does not exists");
		
		((GrabBoolean)v).setValue(value);
		
		return this;
	}
	
	public GrabObject setValue(String name,double value)
	{
		GrabValue v = _values.get(name);
		if(v == null)
			throw new Error("Number property " + name + " does not exists");
		
		((GrabNumber)v).setValue(value);
		
		return this;
	}
	
	public GrabObject setValue(String name,String value)
	{
		GrabValue v = _values.get(name);
		if(v == null)
			throw new Error("String property " + name + " does not exists");
		
		((GrabString)v).setValue(value);
		return this;
	}
	
	public final Map<String,GrabValue> getValues()
	{
		return _values;
	}
	
	/**
	 * Only leaf resets lower the counts; each decrement that reaches zero clears this object's
	 * count in turn.
	 */
	public void resetChanged()
	{
		for (Map.Entry<String,GrabValue> entry : _values.entrySet()) {
			entry.getValue().resetChanged();
        }
	}
	
	public void resetValue()
	{
		for (Map.Entry<String,GrabValue> entry : _values.entrySet()) {
			entry.getValue().resetValue();
        }
	}
}
