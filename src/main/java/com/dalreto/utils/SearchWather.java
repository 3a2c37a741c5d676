/*
 * TextWatcher that strips every character other than ASCII letters and digits after each edit. For
 * example, "ab-1" becomes "ab1" and the cursor moves to the end, position 3.
 */
package com.dalreto.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 密码输入框只保留字母和数字
 */
public class SearchWather implements TextWatcher {

    private EditText editText;

    public SearchWather(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String kept = text.replaceAll("[^a-zA-Z0-9]", "");
        if (!kept.equals(text)) {
            // setText runs afterTextChanged again, but that pass finds nothing to strip, so the
            // recursion stops after one level.
            editText.setText(kept);
            editText.setSelection(kept.length());
        }
    }
}
