// Stand-in for the Alibaba IM (OpenIM) SDK's YWAPI: the factory of the chat kit. There is no chat
// service, so the kit only opens the stand-in's plain chat screen.
package com.alibaba.mobileim;

import android.content.Context;

public class YWAPI {

    public static YWIMKit getIMKitInstance(Context context, String userId, String appKey) {
        return new YWIMKit(context.getApplicationContext(), userId, appKey);
    }
}
