/*
 * Mirrors text typed into the chip's input field onto its text view, formatting it through
 * ChipTextInputComboView.a and showing a formatted "00" whenever the input is empty.
 */
package com.google.android.material.timepicker;

import android.text.Editable;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.material.internal.TextWatcherAdapter;

public final class a extends TextWatcherAdapter {
    public final ChipTextInputComboView b;

    public a(ChipTextInputComboView chipTextInputComboView) {
        this.b = chipTextInputComboView;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        TextView textView;
        TextView textView2;
        if (TextUtils.isEmpty(editable)) {
            textView2 = this.b.b;
            textView2.setText(ChipTextInputComboView.a(this.b, "00"));
            return;
        }
        ChipTextInputComboView chipTextInputComboView = this.b;
        String formattedInput = ChipTextInputComboView.a(chipTextInputComboView, editable);
        // Input that formats to nothing, not just empty input, also falls back to the formatted
        // "00", so both cases show the same placeholder.
        if (TextUtils.isEmpty(formattedInput)) {
            formattedInput = ChipTextInputComboView.a(chipTextInputComboView, "00");
        }
        textView = this.b.b;
        textView.setText(formattedInput);
    }
}
