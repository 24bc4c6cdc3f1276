/*
 * An item click listener that drops clicks arriving one second or less after the last accepted one
 * and passes the rest to onThrottledItemClick.
 */
package com.lorletro.beegoingwl.utilview;

import android.view.View;
import android.widget.AdapterView;

import java.util.Calendar;

public abstract class ThrottledItemClickListener implements AdapterView.OnItemClickListener {

    private long lastClickTime = 0;

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        long thisTime = Calendar.getInstance().getTimeInMillis();
        // ignore clicks within one second of the last handled one
        if (thisTime - lastClickTime > 1000L) {
            lastClickTime = thisTime;
            onThrottledItemClick(view, position);
        }

    }

    protected abstract void onThrottledItemClick(View view, int position);
}
