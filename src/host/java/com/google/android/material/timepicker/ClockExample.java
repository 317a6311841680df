/*
 * The start of the time picker pieces (README): types into a chip input as the time picker's text
 * input does, and reads and clicks a clock face's labels as an accessibility service does, under
 * Robolectric, printing what the chip shows and where the clock hand points.
 */
package com.google.android.material.timepicker;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClockExample {
    static Context context() {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
    }

    /** A face of the twelve hours, laid out 400 px square. */
    static ClockFaceView face() {
        ClockFaceView face = new ClockFaceView(context(), new String[] {"12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"});
        int size = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        face.measure(size, size);
        face.layout(0, 0, 400, 400);
        return face;
    }

    @Test
    public void run() {
        ChipTextInputComboView chip = new ChipTextInputComboView(context());
        for (String typed : new String[] {"7", ""}) {
            chip.editText.setText(typed);
            System.out.println("typed \"" + typed + "\": chip shows " + chip.chip.getText());
        }
        ClockFaceView face = face();
        for (int index : new int[] {3, 6}) {
            TextView label = face.labels.get(index);
            AccessibilityNodeInfo info = label.createAccessibilityNodeInfo();
            System.out.println("label " + label.getText() + ": clickable " + info.isClickable() + ", column "
                    + info.getCollectionItemInfo().getColumnIndex() + " of one row");
            label.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
            System.out.println("click on label " + label.getText() + ": hand at " + face.clockHand.getHandRotation() + " degrees");
        }
    }
}
