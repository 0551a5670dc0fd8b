/*
 * Ordered container of GrabValue children that adopts each item by setting its _parent. Pushing
 * counts the child in the array's changed and has-value tallies; shift removes those counts and
 * detaches the child. The typed push and set overloads wrap or update primitive leaves, while at
 * guards every indexed access.
 */
package b00li.analytics;

import java.util.ArrayList;
import java.util.List;

public class GrabArray extends GrabValue {
    protected List<GrabValue> _items = new ArrayList<GrabValue>();

    public GrabArray(boolean mustHasValue) {
        super(mustHasValue);
    }

    public final List<GrabValue> getValues() {
        return _items;
    }

    public GrabValue push(GrabValue value) {
        // A value can sit in only one container, so detach it with shift before pushing it
        // elsewhere.
        if (value._parent != null) throw new Error("Value to add alreay has a parent");

        value._parent = this;

        _items.add(value);

        // Count the child in this array's tallies; shift subtracts the same amounts when the child
        // leaves.
        if (value.getChanged()) {
            incChanged();
        }
        if (value.getHasValue()) {
            incHasValue();
        }
        return value;
    }

    /**
     * Wraps the primitive in a new optional GrabString (mustHasValue false), adopts it and returns
     * the wrapper so the caller keeps a handle.
     */
    public GrabValue push(String value) {
        GrabString string = new GrabString(false);
        string.setValue(value);
        return push(string);
    }

    public GrabValue push(double value) {
        GrabNumber number = new GrabNumber(false);
        number.setValue(value);
        return push(number);
    }

    public GrabValue push(boolean value) {
        GrabBoolean boolean_ = new GrabBoolean(false);
        boolean_.setValue(value);
        return push(boolean_);
    }

    public int size() {
        return _items.size();
    }

    public GrabValue at(int index) {
        if (index < 0 || index >= _items.size()) throw new Error("No value at index: " + index);
        return _items.get(index);
    }

    /**
     * Updates the item in place: the cast throws ClassCastException if the slot holds another
     * type, and at throws Error for an index outside 0..size-1.
     */
    public GrabArray set(int index, String value) {
        ((GrabString)at(index)).setValue(value);
        return this;
    }

    public GrabArray set(int index, double value) {
        ((GrabNumber)at(index)).setValue(value);
        return this;
    }

    public GrabArray set(int index, boolean value) {
        ((GrabBoolean)at(index)).setValue(value);
        return this;
    }

    public GrabValue shift() {
        // Returning null on an empty array is what ends the loop in clear.
        if (_items.isEmpty()) return null;

        GrabValue value = _items.remove(0);

        if (value.getChanged()) {
            decChanged();
        }
        if (value.getHasValue()) {
            decHasValue();
        }

        // Once detached, the removed value can be pushed into another container.
        value._parent = null;

        return value;
    }

    public void clear() {
        while (shift() != null);
    }

    @Override
    public void resetChanged() {
        // Delegates to each child, since the array holds no value of its own.
        for (int i = 0; i < _items.size(); i++) {
            _items.get(i).resetChanged();
        }
    }

    @Override
    public void resetValue() {
        for (int i = 0; i < _items.size(); i++) {
            _items.get(i).resetValue();
        }
    }
}
