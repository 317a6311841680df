/*
 * Mirrors text typed into the chip's input field onto its text view, formatting it through
 * ChipTextInputComboView.formatText and showing a formatted "00" whenever the input is empty.
 */
package com.google.android.material.timepicker;

import android.text.Editable;
import android.text.TextUtils;

import com.google.android.material.internal.TextWatcherAdapter;

public final class ChipTextWatcher extends TextWatcherAdapter {
    public final ChipTextInputComboView comboView;

    public ChipTextWatcher(ChipTextInputComboView chipTextInputComboView) {
        this.comboView = chipTextInputComboView;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        if (TextUtils.isEmpty(editable)) {
            this.comboView.chip.setText(ChipTextInputComboView.formatText(this.comboView, "00"));
            return;
        }
        String formattedInput = ChipTextInputComboView.formatText(this.comboView, editable);
        // Input that formats to nothing, not just empty input, also falls back to the formatted
        // "00", so both cases show the same placeholder.
        if (TextUtils.isEmpty(formattedInput)) {
            formattedInput = ChipTextInputComboView.formatText(this.comboView, "00");
        }
        this.comboView.chip.setText(formattedInput);
    }
}
