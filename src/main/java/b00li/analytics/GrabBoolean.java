/*
 * Boolean leaf value: its first setValue always counts as a change and marks it as holding a
 * value, while later calls count only when the value differs.
 */
package b00li.analytics;

public class GrabBoolean extends GrabValue {
    private boolean _value;

    public GrabBoolean(boolean mustHasValue) {
        super(mustHasValue);
    }

    public boolean getValue() {
        return _value;
    }

    public void setValue(boolean value) {
        if (_hasValueCount == 0) {
            _value = value;
            incChanged();
            incHasValue();
        } else if (value != _value) {
            _value = value;
            incChanged();
        }
    }
}
