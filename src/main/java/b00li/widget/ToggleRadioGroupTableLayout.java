/*
 * TableLayout that makes RadioButtons inside its TableRows act as one single-choice group. Each
 * row added has its direct RadioButton children wired to this layout's onClick. onClick unchecks
 * the previously active button, checks the clicked one and forwards the click.
 * checkRadioButtonByTag selects a button by its integer tag in the same way but forwards nothing.
 * activeRadioButton is the only record of the selection.
 */
package b00li.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

public class ToggleRadioGroupTableLayout extends TableLayout implements View.OnClickListener {

    /**
     * The checked button, or null before any selection.
     */
    private RadioButton activeRadioButton;

    public ToggleRadioGroupTableLayout(Context context) {
        super(context);
    }

    public ToggleRadioGroupTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View.OnClickListener _onRadioClickListener;

    public void setOnRadioClickListener(View.OnClickListener onClickListener) {
        _onRadioClickListener = onClickListener;
    }

    public void checkRadioButtonByTag(int tagValue) {
        checkRadioByTagValue(this, tagValue);
    }

    /**
     * Searches children and nested TableRows depth first. The first RadioButton whose tag parses
     * to tagValue, e.g. tag "3" for 3, is checked and the loop of that group returns. Tags that
     * are not integers throw inside parseInt and are skipped by the empty catch.
     */
    private void checkRadioByTagValue(ViewGroup viewGroup, int tagValue) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = viewGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                final RadioButton radioButton = (RadioButton) child;
                try {
                    Object tag = radioButton.getTag();
                    if (tag != null && Integer.parseInt(tag.toString()) == tagValue) {
                        if (activeRadioButton != null) {
                            activeRadioButton.setChecked(false);
                        }
                        radioButton.setChecked(true);
                        activeRadioButton = radioButton;
                        return;
                    }
                } catch (java.lang.Exception ex) {
                }
            } else if (child instanceof TableRow) {
                checkRadioByTagValue((ViewGroup) child, tagValue);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only RadioButtons are given this listener, so the cast holds for clicks that reach it
        // this way.
        RadioButton radioButton = (RadioButton) view;

        if (activeRadioButton != null) {
            activeRadioButton.setChecked(false);
        }

        radioButton.setChecked(true);
        activeRadioButton = radioButton;
        if (_onRadioClickListener != null) {
            _onRadioClickListener.onClick(radioButton);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Every direct child must be a TableRow. Buttons added to a row after the row joins this
        // layout get no listener.
        setChildrenOnClickListener((TableRow) child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        setChildrenOnClickListener((TableRow) child);
    }

    private void setChildrenOnClickListener(TableRow tableRow) {
        int count = tableRow.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = tableRow.getChildAt(i);
            if (child instanceof RadioButton) {
                child.setOnClickListener(this);
            }
        }
    }

    public int getCheckedRadioButtonId() {
        if (activeRadioButton != null) {
            return activeRadioButton.getId();
        }
        else {
            // -1 when nothing has been checked yet.
            return -1;
        }
    }
}
