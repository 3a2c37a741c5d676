/*
 * Links a clear icon to an EditText: the icon is visible only while the field has text, and
 * tapping it empties the field.
 */
package com.dalreto.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * 输入框的清除按钮：有内容时显示，点击清空
 */
public class EditTextClearTools {

    public static void addclerListener(final EditText editText, final ImageView imageView) {
        // Visibility is set once here because the watcher only reacts to later edits. INVISIBLE
        // keeps the icon's space in the layout.
        imageView.setVisibility(editText.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                imageView.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field triggers afterTextChanged with empty text, which hides the
                // icon.
                editText.setText("");
            }
        });
    }
}
