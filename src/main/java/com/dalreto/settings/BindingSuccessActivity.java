/*
 * Confirms a successful binding and offers two exits. The return icon only closes the screen. The
 * confirm button opens BindingListActivity and then closes this screen, so back navigation skips
 * it.
 */
package com.dalreto.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.utils.HttpUtils;

/**
 * 说明：绑定成功后跳转的页面
 **/

public class BindingSuccessActivity extends AppCompatActivity {

    private Button settingSuccessYes;
    private ImageView settingSuccessReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_success);
        HttpUtils.setColor(this);
        init();
    }

    private void init(){
        settingSuccessReturn = (ImageView) findViewById(R.id.setting_success_return);
        settingSuccessYes = (Button) findViewById(R.id.setting_success_yes);

        settingSuccessReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        settingSuccessYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling finish() after startActivity removes this confirmation from the back
                // stack, so pressing back in the list does not land here again.
                startActivity(new Intent(BindingSuccessActivity.this,BindingListActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics resume and pause calls are kept in pairs so the agent can measure time
        // spent on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
