/*
 * Message center screen with two tabs in a radio group; the checked tab decides which fragment
 * fills message_container. Each check change builds a new BaseFragment from a title and a type
 * code, "1" or "2", and replaces whatever fragment was shown before.
 */
package com.dalreto.messages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.dalreto.mycommunity.R;
import com.dalreto.utils.HttpUtils;

/**
 * 消息中心：每种消息一个标签页（1 通知公告，2 我的消息）
 */
public class Message extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        HttpUtils.setColor(this);

        ImageView messageReturn = (ImageView) findViewById(R.id.message_return);
        messageReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RadioGroup tabs = (RadioGroup) findViewById(R.id.message_rg);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.message_tab_notice) {
                    show(BaseFragment.getInstence("通知公告", "1"));
                } else if (checkedId == R.id.message_tab_mine) {
                    show(BaseFragment.getInstence("我的消息", "2"));
                }
            }
        });
        // This check runs only on first creation. On recreation the fragment manager restores the
        // fragment that was showing, and checking a tab here would replace it with a new one.
        // Because the listener is already set, this check is what makes the first page appear.
        if (savedInstanceState == null) {
            tabs.check(R.id.message_tab_notice);
        }
    }

    private void show(Fragment fragment) {
        // Replace removes the previous tab's fragment, so switching back builds a new one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.message_container, fragment)
                .commit();
    }
}
