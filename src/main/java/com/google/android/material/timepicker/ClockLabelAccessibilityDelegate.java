/*
 * Accessibility delegate for the labels of a clock face. onInitializeAccessibilityNodeInfo() fills each label's node: reading
 * order follows the label before it, the label is described as a column in a one-row collection,
 * and it is made clickable. performAccessibilityAction() turns an accessibility click into a synthetic press and release at
 * the label's centre on the clock hand, so the hand moves as if touched; other actions fall
 * through to the base class.
 */
package com.google.android.material.timepicker;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.R;

public final class ClockLabelAccessibilityDelegate extends AccessibilityDelegateCompat {
    public final ClockFaceView clockFace;

    public ClockLabelAccessibilityDelegate(ClockFaceView clockFaceView) {
        this.clockFace = clockFaceView;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        int indexInParent;
        AccessibilityNodeInfo nodeInfo = info.unwrap();
        super.onInitializeAccessibilityNodeInfo(host, info);
        // The view's position on the clock face is stored as its tag.
        indexInParent = (Integer) host.getTag(R.id.material_value_index);
        // Label 0 has no predecessor; label n is read after entry n-1 of the face's labels.
        if (indexInParent > 0) {
            View view = this.clockFace.labels.get(indexInParent - 1);
            nodeInfo.setTraversalAfter(view);
        }
        nodeInfo.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(0, 1, indexInParent, 1, false, host.isSelected()));
        nodeInfo.setClickable(true);
        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
    }

    @Override
    public final boolean performAccessibilityAction(View host, int action, Bundle args) {
        ClockHandView clockHandView;
        long uptimeMillis;
        Rect hitRect;
        float centerX;
        float centerY;
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
            clockHandView = this.clockFace.clockHand;
            uptimeMillis = SystemClock.uptimeMillis();
            hitRect = this.clockFace.hitRect;
            host.getHitRect(hitRect);
            centerX = hitRect.centerX();
            centerY = hitRect.centerY();
            // A press and a release with one shared timestamp.
            clockHandView.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_DOWN, centerX, centerY, 0));
            clockHandView.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_UP, centerX, centerY, 0));
            return true;
        }
        return super.performAccessibilityAction(host, action, args);
    }
}
