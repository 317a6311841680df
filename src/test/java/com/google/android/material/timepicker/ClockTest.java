/*
 * Checks the time picker's chip input and its clock face labels, built from the example context
 * and face. Typing in the input updates the chip through its text watcher. Accessibility nodes and
 * actions on a label report its place in the grid and move the clock hand.
 */
package com.google.android.material.timepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chip input's ChipTextWatcher and the clock face labels' ClockLabelAccessibilityDelegate. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    @Test
    public void chipShowsTheFormattedInputAndZeroesWhenEmpty() {
        ChipTextInputComboView chip = new ChipTextInputComboView(ClockExample.context());
        // One typed digit shows as two, so "7" becomes "07".
        chip.editText.setText("7");
        assertEquals("07", chip.chip.getText().toString());
        // Emptied input shows "00" instead of a blank chip.
        chip.editText.setText("");
        assertEquals("00", chip.chip.getText().toString());
    }

    @Test
    public void labelNodesAreClickableColumnsOfOneRow() {
        ClockFaceView face = ClockExample.face();
        // Label 4 is reported as a clickable item in column 4 of row 0, with a click action.
        AccessibilityNodeInfo info = face.labels.get(4).createAccessibilityNodeInfo();
        assertTrue(info.isClickable());
        assertEquals(4, info.getCollectionItemInfo().getColumnIndex());
        assertEquals(0, info.getCollectionItemInfo().getRowIndex());
        assertTrue(info.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK));
    }

    @Test
    public void anAccessibilityClickMovesTheHandToTheLabelAndOtherActionsDoNot() {
        ClockFaceView face = ClockExample.face();
        TextView nine = face.labels.get(9);
        // A long click is not handled and leaves the hand at 0 degrees.
        assertFalse(nine.performAccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, null));
        assertEquals(0f, face.clockHand.getHandRotation(), 0.5f);
        // A click on label 9 turns the hand to 270 degrees, which is nine steps of 30.
        assertTrue(nine.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));
        assertEquals(270f, face.clockHand.getHandRotation(), 0.5f);
    }
}
