/*
 * EditText for longer free text. Both constructors run init, which enables multi-line typing and
 * starts the text at the top start corner instead of centering it vertically.
 */
package com.dalreto.settings;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.Gravity;
import android.text.InputType;

/**
 * 多行输入框（意见反馈、举报）
 */
public class NotePad extends AppCompatEditText {

    public NotePad(Context context) {
        super(context);
        init();
    }

    public NotePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setSingleLine(false);
        setGravity(Gravity.TOP | Gravity.START);
    }
}
