// Stand-in for the Alibaba IM (OpenIM) SDK's YWIMKit: one signed-in user's chat kit; it gives the intent
// of the stand-in's chat screen with a peer.
package com.alibaba.mobileim;

import android.content.Context;
import android.content.Intent;

public class YWIMKit {

    private final Context context;
    private final String userId;

    YWIMKit(Context context, String userId, String appKey) {
        this.context = context;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public Intent getChattingActivityIntent(String peer, String appKey) {
        Intent intent = new Intent(context, ChattingActivity.class);
        intent.putExtra(ChattingActivity.EXTRA_PEER, peer);
        return intent;
    }
}
