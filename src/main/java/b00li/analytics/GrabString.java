/*
 * Holds a string leaf that never stores null.
 */
package b00li.analytics;

public class GrabString extends GrabValue {

	private String _value = "";
	
	public GrabString(boolean mustHasValue) {
		super(mustHasValue);
	}
	
	public void setValue(String value)
	{
		if(value == null)
			value = "";
		
		// The first set always counts as a change and fills the value, even with an empty string;
		// later sets count as a change only when the text differs.
		if(_hasValueCount != 0)
		{
			if(value.equals(_value) == false )
			{
				_value = value;
				incChanged();
			}
		}else{
			_value = value;
			incChanged();
			incHasValue();
		}
	}

	public String getValue()
	{
		return _value;
	}
}
