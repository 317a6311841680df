/*
 * Stand-in (stubs/) for Material's ChipTextInputComboView. The real class keeps its chip and its
 * text formatting private, out of reach of ChipTextWatcher, so this one holds just what the
 * watcher reads: the chip's text view, the formatter formatText(view, text), and the input field
 * that the watcher watches.
 */
package com.google.android.material.timepicker;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ChipTextInputComboView extends FrameLayout {
    final TextView chip;
    final EditText editText;

    public ChipTextInputComboView(Context context) {
        super(context);
        chip = new TextView(context);
        editText = new EditText(context);
        editText.addTextChangedListener(new ChipTextWatcher(this));
        addView(chip);
        addView(editText);
    }

    static String formatText(ChipTextInputComboView view, CharSequence text) {
        return TimeModel.formatText(view.getResources(), text);
    }
}
