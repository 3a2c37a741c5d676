/*
 * Home screen that sets its layout and status bar color and otherwise only dispatches clicks.
 * mainClick maps each entry's view id to the activity it opens. The paying and customer service
 * entries both go to LoginActivity and differ only in the tag extra, 1 or 7. Every other entry
 * starts its own screen directly.
 */
package com.dalreto.mycommunity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dalreto.accounts.Accounts;
import com.dalreto.messages.Message;
import com.dalreto.mys.My;
import com.dalreto.nearbys.Search;
import com.dalreto.payings.LoginActivity;
import com.dalreto.settings.BindingCallActivity;
import com.dalreto.settings.LongQRActivity;
import com.dalreto.settings.OpinionCommitActivity;
import com.dalreto.settings.ReportCommitActivity;
import com.dalreto.settings.Setting;
import com.dalreto.utils.HttpUtils;

/**
 * 主界面：各功能入口，登录由各页面自己检查
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        HttpUtils.setColor(this);
    }

    /**
     * Being public and taking a single View gives this method the signature that a layout's
     * onClick attribute calls. The switch only picks the intent, and the single startActivity at
     * the end launches it.
     */
    public void mainClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.main_paying:
                intent = new Intent(this, LoginActivity.class);
                intent.putExtra("tag", 1);
                break;
            case R.id.main_my:
                intent = new Intent(this, My.class);
                break;
            case R.id.main_accounts:
                intent = new Intent(this, Accounts.class);
                break;
            case R.id.main_search:
                intent = new Intent(this, Search.class);
                break;
            case R.id.main_message:
                intent = new Intent(this, Message.class);
                break;
            case R.id.main_setting:
                intent = new Intent(this, Setting.class);
                break;
            case R.id.main_binding:
                intent = new Intent(this, BindingCallActivity.class);
                break;
            case R.id.main_opinion:
                intent = new Intent(this, OpinionCommitActivity.class);
                break;
            case R.id.main_report:
                intent = new Intent(this, ReportCommitActivity.class);
                break;
            case R.id.main_qr:
                intent = new Intent(this, LongQRActivity.class);
                break;
            case R.id.main_service:
                //客服：登录后打开聊天
                intent = new Intent(this, LoginActivity.class);
                // Same target as the paying entry; the two are told apart only by this tag value.
                intent.putExtra("tag", 7);
                break;
            default:
                // Any other id returns before startActivity, so a click from an unlisted view does
                // nothing.
                return;
        }
        startActivity(intent);
    }
}
