package com.app.cmcross.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A Spinner whose listener hears only the choices made through setSelection while a listener is
 * set, the current item chosen again included; the selection a plain Spinner reports by itself on
 * its first layout is not passed on.
 */
public class MySpinner extends Spinner {

    private OnItemSelectedListener listener;
    private boolean chosen;

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (chosen) {
                    chosen = false;
                    MySpinner.this.listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                MySpinner.this.listener.onNothingSelected(parent);
            }
        });
    }

    @Override
    public void setSelection(int position) {
        boolean same = position == getSelectedItemPosition();
        chosen = listener != null;
        super.setSelection(position);
        // A plain Spinner reports no change when the current item is chosen again.
        if (same && chosen) {
            chosen = false;
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
