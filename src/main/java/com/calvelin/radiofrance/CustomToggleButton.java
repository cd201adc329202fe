/*
 * Toggle button that can change its checked state without notifying its listener, by keeping its
 * own copy of the listener so it can be detached and restored around the change.
 */
package com.calvelin.radiofrance;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

public class CustomToggleButton extends ToggleButton {

    /**
     * Copy of the listener given to the superclass, kept in step by the override below, so it can
     * be put back after a silent change.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public CustomToggleButton(Context context) {
        super(context);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setChecked(final boolean checked, boolean notifyListener) {
        // With notifyListener false, the listener is absent only for the duration of
        // super.setChecked, so programmatic updates do not trigger user-change handling.
        if (!notifyListener) {
            super.setOnCheckedChangeListener(null);
            super.setChecked(checked);
            super.setOnCheckedChangeListener(onCheckedChangeListener);
        } else {
            super.setChecked(checked);
        }
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
        super.setOnCheckedChangeListener(onCheckedChangeListener);
    }
}
