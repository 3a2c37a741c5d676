/*
 * Verifies the user's phone number with an SMS code before moving on to setting a new password.
 * The user types a number and taps get-code (getCode), then types the received code and taps next
 * (passwdCompare). Both requests use DownJson with OkHttp callbacks that only post message codes
 * to mhandler. Message 0 runs the resend countdown, 22 reports a failed send, and 1 opens
 * InitPasswdActivity or warns of a wrong code, depending on the shared success field. getCode must
 * succeed first, because passwdCompare sends back the code value it stored.
 */
package com.dalreto.mys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.HttpUtils;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChengePasswdActivity extends AppCompatActivity {


    private EditText passwdNewCallET;
    private EditText passwdCodeET;
    private RadioButton passwdGetCode;
    private Button passwdNext;
    private Handler mhandler;
    private String session_id;
    /**
     * Set from the send-code response and echoed in the check URL; it is 0 until a send succeeds.
     */
    private int code;
    private String sendcodemessage;
    /**
     * Number read from the input at the last get-code tap. getCode sends this value, not the
     * current field text.
     */
    private String passwdCallYes;
    /**
     * Written by the check callback and read by the handler when message 1 arrives. It is never
     * reset between checks, so a reply that fails to parse leaves the previous result in place.
     */
    private boolean success;
    int count = 60;//重新获取短信的时间
    private PercentRelativeLayout layoutChangePD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chenge_passwd);
        //设置状态栏透明
        HttpUtils.setColor(this);
        //初始化布局
        init();

        // Built on the main thread, so handleMessage may update views; the callbacks only post
        // codes to it.
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // The first tick shows 59; each tick re-posts after 1000 ms until count
                        // hits 0, about 59 seconds later.
                        count--;
                        passwdGetCode.setText(count + "秒后重发");
                        passwdGetCode.setBackgroundResource(R.drawable.radiobutton_gray);
                        if (count > 0) {
                            mhandler.sendEmptyMessageDelayed(0, 1000);
                        } else {
                            // At zero the button is re-enabled and count returns to 60. A listener
                            // like the one in init is installed, which validates the number before
                            // calling getCode.
                            passwdGetCode.setClickable(true);
                            count = 60;
                            passwdGetCode.setBackgroundResource(R.drawable.radiobutton_green);
                            passwdGetCode.setText(R.string.getcallcode);
                            passwdGetCode.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    passwdCallYes = passwdNewCallET.getText().toString();
                                    passwdGetCode.setClickable(false);
                                    if (passwdCallYes == null || "".equals(passwdCallYes)){
                                        passwdGetCode.setClickable(true);
                                        Toast.makeText(ChengePasswdActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
                                    }else {
                                        getCode();
                                    }
                                }
                            });
                        }
                        break;
                    case 1:
                        // true continues to the password screen; false, including a stale false,
                        // shows the wrong-code toast.
                        if (success) {
                            startActivity(new Intent(ChengePasswdActivity.this, InitPasswdActivity.class));
                        }else {
                            Toast.makeText(ChengePasswdActivity.this, "验证码有误，请重新输入！", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 22:
                        // Re-enables the button that the get-code tap disabled, since no countdown
                        // will run.
                        passwdGetCode.setClickable(true);
                        Toast.makeText(ChengePasswdActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    private void init() {
        //点击其他地方隐藏键盘
        layoutChangePD = (PercentRelativeLayout) findViewById(R.id.traceroute_rootview_change_pa);
        layoutChangePD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpUtils.other(v,ChengePasswdActivity.this);
            }
        });
        //返回
        ImageView changePasswdReturn = (ImageView) findViewById(R.id.change_passwd_return);
        changePasswdReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //输入的手机号
        passwdNewCallET = (EditText) findViewById(R.id.change_passwd_new_call_edit);
        //输入的验证码
        passwdCodeET = (EditText) findViewById(R.id.change_passwd_code_edit);
        //获取验证码
        passwdGetCode = (RadioButton) findViewById(R.id.change_passwd_get_code);
        passwdGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpUtils.other(v,ChengePasswdActivity.this);
                passwdCallYes = passwdNewCallET.getText().toString();
                // Disabled before the check so a double tap cannot start two sends. It is
                // re-enabled below on empty input, or later by the handler.
                passwdGetCode.setClickable(false);

                // An empty field shows the toast and leaves the button usable, and no request is
                // sent with an empty mobile parameter.
                if (passwdCallYes == null || "".equals(passwdCallYes)){
                    passwdGetCode.setClickable(true);
                    Toast.makeText(ChengePasswdActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
                }else {
                    getCode();
                }
            }
        });
        //下一步
        passwdNext = (Button) findViewById(R.id.change_passwd_next);
        passwdNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpUtils.other(v,ChengePasswdActivity.this);
                // Sends whatever code is typed, paired with the stored code; no local format check
                // is made first.
                passwdCompare();
            }
        });
    }
    //验证码比对
    private void passwdCompare() {
        // Only an HTTP success posts message 1; a network failure posts nothing.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jo = new JSONObject(response.body().string());
                        // A missing or non-boolean key throws and leaves success unchanged from
                        // the previous check.
                        success = jo.getBoolean("success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Posted after any successful HTTP status, even when parsing failed, so the
                    // handler answers with either navigation or the wrong-code toast.
                    mhandler.sendEmptyMessage(1);
                }
            }
        };
        //比对验证码URL
        String compareURL = "http://www.community-service.example/index.php?g=App&m=App&a=CheckVerifyCode&verifycode=" + passwdCodeET.getText().toString() + "&code=" + code;
        //okhttp
        DownJson.httpjson(compareURL, callback);
    }

    //获取验证码
    private void getCode() {
        // Stores code for passwdCompare and starts the countdown with message 0, or posts 22 on a
        // transport error or a non-success status.
        Callback callback4 = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mhandler.sendEmptyMessage(22);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jo = new JSONObject(response.body().string());
                        // A missing key makes the JSON exception skip the remaining assignments,
                        // but message 0 below still starts the countdown.
                        code = jo.getInt("code");
                        session_id = jo.getString("session_id");
                        sendcodemessage = jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mhandler.sendEmptyMessage(0);

                } else {
                    mhandler.sendEmptyMessage(22);
                }
            }
        };
        //获取短信验证码URL
        String getPasswdCode = "http://www.community-service.example/index.php?g=App&m=App&a=SendVerifyCode&mobile=" + passwdCallYes;
        // Requests an SMS to passwdCallYes, the number captured at the tap.
        DownJson.httpjson(getPasswdCode, callback4);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's resume to the analytics agent; paired with onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending countdown ticks and queued messages so none run after the activity is
        // destroyed.
        mhandler.removeCallbacksAndMessages(null);
    }
}
