/*
 * Numeric leaf value that counts its first assignment as a change and later ones only when the
 * double differs; because NaN != NaN, setting NaN always counts as changed.
 */
package b00li.analytics;

public class GrabNumber extends GrabValue {
    private double _value;

    public GrabNumber(boolean mustHasValue) {
        super(mustHasValue);
    }

    public double getValue() {
        return _value;
    }

    public void setValue(double value) {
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
