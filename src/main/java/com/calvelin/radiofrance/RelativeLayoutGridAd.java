package com.calvelin.radiofrance;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutGridAd extends RelativeLayout {
    public RelativeLayoutGridAd(Context context) {
        super(context);
    }

    public RelativeLayoutGridAd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutGridAd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Width spec is derived from the height spec
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height size is scaled and used, in the height's mode, as the width spec.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) * 3 + 40,
                MeasureSpec.getMode(heightMeasureSpec)), heightMeasureSpec);
    }
}
