/*
 * Lets the user set a new password: the two fields must match, then the new value is sent with the
 * stored loginid and token to the server's UpdateUserInfo action. On an HTTP success the screen
 * opens SetPersonInfoActivity and closes itself. init reads the token and loginid from
 * SharedPreferences once, and submitPasswd later combines those cached fields with the current
 * field text. The okhttp3 Callback reports the outcome with toasts posted to the main thread.
 */
package com.dalreto.mys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.HttpUtils;
import com.dalreto.utils.SearchWather;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class InitPasswdActivity extends AppCompatActivity {

    private PercentRelativeLayout layoutInitPd;//根布局
    private EditText passwdNew;//填写的新密码
    private EditText passwdNewDetermine;//确定的密码
    private Button passwdSubmit;//提交按钮
    private String passwdNewYes;//新密码
    private String passwdNewDetermineYes;//确定的密码
    /**
     * Token from the "tokensp" preferences, read once in init; it is the empty string when none is
     * stored, and is then sent as an empty token parameter.
     */
    private String tokenSP;
    /**
     * Login id from the "remembercallsp" preferences, read once in init and sent as the loginid
     * query parameter.
     */
    private String callYesSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_init_passwd);
        //设置沉浸式
        HttpUtils.setColor(this);

        init();
    }

    private void init() {
        //获取根布局
        layoutInitPd = (PercentRelativeLayout) findViewById(R.id.traceroute_rootview_init_pa);
        //根布局监听获取焦点
        layoutInitPd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HttpUtils.other(view, InitPasswdActivity.this);
            }
        });
        //返回按钮
        ImageView changeInitReturn = (ImageView) findViewById(R.id.change_passwd_init_return);
        changeInitReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //获取填写的密码，确定的密码，这两个必须一样
        passwdNew = (EditText) findViewById(R.id.chenge_passwd_new_edit);
        passwdNewDetermine = (EditText) findViewById(R.id.chenge_passwd_determine_edit);
        //自定义输入监听
        passwdNew.addTextChangedListener(new SearchWather(passwdNew));
        passwdNewDetermine.addTextChangedListener(new SearchWather(passwdNewDetermine));
        //获取token
        SharedPreferences tokenSp = getSharedPreferences("tokensp", MODE_PRIVATE);
        tokenSP = tokenSp.getString("token", "");
        //获取loginid
        SharedPreferences callsp = getSharedPreferences("remembercallsp", MODE_PRIVATE);
        callYesSP = callsp.getString("callsp", "");
        //提交按钮
        passwdSubmit = (Button) findViewById(R.id.change_passwd_submit);
        passwdSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HttpUtils.other(view, InitPasswdActivity.this);
                submitPasswd();
            }
        });

    }

    private void submitPasswd() {
        //将填写的密码，确定的密码转成字符串
        passwdNewYes = passwdNew.getText().toString();
        passwdNewDetermineYes = passwdNewDetermine.getText().toString();
        //判断是否填写了密码
        if ("".equals(passwdNewYes) && "".equals(passwdNewDetermineYes)) {
            Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
        //判断两次密码是否一致
        } else if (passwdNewYes.equals(passwdNewDetermineYes)) {
            //okhttps回调
            Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // Toasts must be shown on the main thread, so the failure message is posted
                    // through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(InitPasswdActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(InitPasswdActivity.this, response.isSuccessful() ? "保存成功" : "请检查网络！", Toast.LENGTH_SHORT).show();
                        }
                    });
                    if (response.isSuccessful()) {
                        //更改成功后跳转到个人信息界面
                        Intent intent = new Intent(InitPasswdActivity.this, SetPersonInfoActivity.class);
                        startActivity(intent);
                        // finish removes this screen, so going back from SetPersonInfoActivity
                        // does not return to the password form.
                        finish();
                    }
                }
            };
            //http接口
            String infourl = "http://www.community-app.example/index.php?g=App&m=App&a=UpdateUserInfo&loginid=" + callYesSP + "&token=" + tokenSP + "&fieldtype=password&fieldval=" + passwdNewYes;
            DownJson.httpjson(infourl, callback);
        } else {
            Toast.makeText(this, "两次密码输入不一致，请重新输入！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with MobclickAgent.onPause below so the analytics library can track when this
        // screen is shown and hidden.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
