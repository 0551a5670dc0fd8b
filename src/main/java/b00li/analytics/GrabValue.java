/*
 * Base node of the property tree, tracking two counts: changed and has-value. A leaf's count is
 * only 0 or 1. GrabObject and GrabArray count how many children are set, and a container passes a
 * change to its parent only when its count moves between 0 and 1. So getChanged or getHasValue on
 * any ancestor shows whether any leaf below it is set.
 */
package b00li.analytics;

public class GrabValue {
	GrabValue(boolean mustHasValue){
		_mustHasValue = mustHasValue;
	}	
	
	/**
	 * For example, when two leaves of an object change, the object's count goes 0 to 1 to 2, and
	 * its parent is told only once.
	 */
	protected void incChanged()
	{
		if(this instanceof GrabObject || this instanceof GrabArray )
		{
			++_changedCount;
			
			if( _parent != null && _changedCount == 1)
				_parent.incChanged();
			
			return;
		}
		
		if( _changedCount == 0 )
		{
			++_changedCount;
			if(_parent!=null)
				_parent.incChanged();
		}
	}
	
	protected void decChanged()
	{
		if(_changedCount == 0)
			return;
		
		--_changedCount;
		if( _changedCount == 0 && _parent!= null)
			_parent.decChanged();
	}
	
	protected void incHasValue()
	{
		if(this instanceof GrabObject || this instanceof GrabArray )
		{
			++_hasValueCount;
			
			if( _parent != null && _hasValueCount == 1)
				_parent.incHasValue();
			return;
		}
		
		if( _hasValueCount == 0 )
		{
			++_hasValueCount;
			if(_parent!=null)
				_parent.incHasValue();
		}
	}
	
	protected void decHasValue()
	{
		if( _hasValueCount == 0 )
			return;
		
		--_hasValueCount;
		
		if( _hasValueCount == 0 && _parent!= null)
			_parent.decHasValue();
	}
	
	/**
	 * Containers skip this because their counts fall to zero as their leaves are reset.
	 */
	public void resetChanged()
	{
		if( _changedCount == 0 )
			return;
		
		if( this instanceof GrabObject || this instanceof GrabArray )
			return;
		
		decChanged();	
	}
	
	public void resetValue()
	{
		if( _hasValueCount == 0 )
			return;
		
		if( this instanceof GrabObject || this instanceof GrabArray )
			return;
		
		decHasValue();
	}
	
	public boolean getChanged()
	{
		return _changedCount != 0;
	}
	
	public boolean getHasValue()
	{
		return _hasValueCount != 0;
	}
	
	public boolean getMustHasValue()
	{
		return _mustHasValue;
	}
	
	protected GrabValue 	_parent;
	protected int 			_changedCount		= 0;
	protected int 			_hasValueCount		= 0;
	protected boolean		_mustHasValue;
}
