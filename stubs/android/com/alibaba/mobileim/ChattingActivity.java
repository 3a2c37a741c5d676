// Stand-in for the Alibaba IM (OpenIM) SDK's chat screen: a plain screen naming the peer (no messages are
// sent anywhere). Registered in the manifest as com.alibaba.mobileim.ChattingActivity.
package com.alibaba.mobileim;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ChattingActivity extends Activity {

    public static final String EXTRA_PEER = "peer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText("与 " + getIntent().getStringExtra(EXTRA_PEER) + " 聊天");
        setContentView(textView);
    }
}
