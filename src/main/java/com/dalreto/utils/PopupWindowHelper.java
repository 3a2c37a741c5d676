/*
 * Wraps a full-width, content-height PopupWindow that is focusable from the start and is shown at
 * the bottom of the anchor's window.
 */
package com.dalreto.utils;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 从底部弹出的 PopupWindow
 */
public class PopupWindowHelper {

    private PopupWindow popupWindow;

    public PopupWindowHelper(View contentView) {
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    public void showFromBottom(View anchor) {
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    //点击外部是否关闭
    public void setCancelable(boolean cancelable) {
        // Outside touches and focus are toggled together; focus is also what lets the back key
        // reach the popup.
        popupWindow.setOutsideTouchable(cancelable);
        popupWindow.setFocusable(cancelable);
    }
}
