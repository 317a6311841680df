/*
 * Stand-in (stubs/) for Material's ChipTextInputComboView. The real class keeps its chip and its
 * text formatting private, out of reach of the watcher a (its text formatter), so this one holds
 * just what a reads: the chip's text view b, the formatter a(view, text), and the input field
 * that a watches.
 */
package com.google.android.material.timepicker;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ChipTextInputComboView extends FrameLayout {
    final TextView b;
    final EditText editText;

    public ChipTextInputComboView(Context context) {
        super(context);
        b = new TextView(context);
        editText = new EditText(context);
        editText.addTextChangedListener(new a(this));
        addView(b);
        addView(editText);
    }

    static String a(ChipTextInputComboView view, CharSequence text) {
        return TimeModel.formatText(view.getResources(), text);
    }
}
