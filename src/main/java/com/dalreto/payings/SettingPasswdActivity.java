/*
 * Collects a new password twice and sends it to the app server, either as a password change or as
 * a new registration, then opens LoginActivity on success. The login id, card ID and mode tag
 * arrive as intent extras read in init. A submit tap builds a GET URL, and register sends it. The
 * OkHttp callback stores success and message in fields and posts message 0. mhandler handles that
 * message on the main thread and shows the server's message as a toast.
 */
package com.dalreto.payings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.HttpUtils;
import com.dalreto.utils.SearchWather;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingPasswdActivity extends AppCompatActivity {
    private PercentRelativeLayout layoutSetPD;
    private EditText setPasswd,setPasswdAgain;
    private RadioButton registerYes;
    private String setPasswdTv;
    private String setPasswdAgainTv;
    private String idcardSet;
    private String callSet;
    private String tagPasswd;
    /**
     * Written on the OkHttp callback thread and read in handleMessage after message 0; together
     * with messages it carries one server reply to the main thread.
     */
    private boolean successs;
    private String messages;
    private Handler mhandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_passwd);
        HttpUtils.setColor(this);
        init();

        // Built on the main thread, so handleMessage may show toasts and start activities;
        // register's callback needs this field set, which holds because taps can only come after
        // onCreate returns.
        mhandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        if (successs) {
                            startActivity(new Intent(SettingPasswdActivity.this, LoginActivity.class));
                            finish();
                            Toast.makeText(SettingPasswdActivity.this, "" + messages, Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(SettingPasswdActivity.this, "" + messages, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };
    }

    /**
     * 初始化控件，提交时按 tagpasswd 选择修改密码或注册
     */
    private void init() {
        layoutSetPD = (PercentRelativeLayout) this.findViewById(R.id.traceroute_rootview_set_pd);
        layoutSetPD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpUtils.other(v, SettingPasswdActivity.this);
            }
        });

        idcardSet = getIntent().getStringExtra("idcard");
        callSet=getIntent().getStringExtra("call");
        // getStringExtra returns null when the extra is absent, and null still passes the
        // not-empty check below, so only an explicit empty string selects registration.
        tagPasswd=getIntent().getStringExtra("tagpasswd");

        setPasswd= (EditText) findViewById(R.id.setting_passwd_edit);
        setPasswdAgain= (EditText) findViewById(R.id.setting_passwd_again_edit);
        setPasswd.addTextChangedListener(new SearchWather(setPasswd));
        setPasswdAgain.addTextChangedListener(new SearchWather(setPasswdAgain));
        registerYes = (RadioButton) findViewById(R.id.register_yes);

        registerYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpUtils.other(v, SettingPasswdActivity.this);

                setPasswdTv=setPasswd.getText().toString();
                setPasswdAgainTv=setPasswdAgain.getText().toString();

                // Exact, case-sensitive comparison; two empty fields count as equal and go on to
                // the request.
                if (setPasswdTv.equals(setPasswdAgainTv)){
                    if(!"".equals(tagPasswd)){
                        // Password change sends only the login id and the password; Uri.encode
                        // percent-escapes characters such as & or spaces so they cannot split the
                        // query.
                        String compareURL = "http://www.app-server.example/index.php?g=App&m=App&a=Updatepwd&loginid=" + callSet + "&password=" + Uri.encode(setPasswdTv);
                        register(compareURL);
                    }else {
                        // Registration also sends the card ID taken from the intent.
                        String compareURL = "http://www.app-server.example/index.php?g=App&m=App&a=RegisterUser&loginid=" + callSet + "&cardID=" + idcardSet + "&password=" + Uri.encode(setPasswdTv);
                        register(compareURL);
                    }
                }else {
                    Toast.makeText(SettingPasswdActivity.this, "您两次输入的密码不一致，请重新输入！", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Sends compareURL through DownJson and parses {success, message}; nothing is posted when the
     * request fails or the HTTP status is not successful.
     */
    private void register(String compareURL) {
        okhttp3.Callback callback = new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jo = new JSONObject(response.body().string());
                        successs = jo.getBoolean("success");
                        messages = jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Posted even if parsing threw, leaving successs and messages at the previous
                    // reply's values (false and null the first time).
                    mhandler.sendEmptyMessage(0);
                }
            }
        };
        DownJson.httpjson(compareURL, callback);
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Drops a queued message 0 so no toast or navigation runs for a destroyed activity.
        mhandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
