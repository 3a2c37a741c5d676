/*
 * Replaces the user's stored phone number after confirming the new one with an SMS code. init
 * reads the saved token and the current number (the login id) from SharedPreferences and wires the
 * inputs. Get-code sends an SMS to the typed number through getCode, and submit checks the typed
 * code through compareNewCall. A successful check posts message 1, and the handler then sends the
 * update request with the old number, the token and the new number. Once the server replies with a
 * success status, the new number is saved as the login id and SetPersonInfoActivity opens.
 */
package com.dalreto.mys;

import android.content.Intent;
import android.content.SharedPreferences;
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

public class InitNewCallActivity extends AppCompatActivity {


    private EditText newCallET;
    private EditText codeET;
    private Handler mhandler;
    private Button newCallSubmit;
    private RadioButton newCallGetCode;
    /**
     * Current number from remembercallsp, sent as loginid in the update; an empty string when
     * nothing was saved.
     */
    private String callYesSP;
    /**
     * New number as read at the last get-code tap. The SMS, the update's fieldval and the saved
     * login id all use this value, not the field text at submit time. For example, requesting a
     * code for 13700000000 and then editing the field still updates to 13700000000.
     */
    private String newCallETYes;
    private String session_id;
    /**
     * Returned by the send-code request and echoed in the check URL; it is 0 until a send
     * succeeds.
     */
    private int code;
    private String sendcodemessage;
    /**
     * Token from tokensp, an empty string if absent; read once in init.
     */
    private String tokenSP;
    int count = 60;//重新获取短信的时间
    private PercentRelativeLayout layoutChangeCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_new_call);
        //设置状态栏透明
        HttpUtils.setColor(this);
        //初始化布局
        init();
        //handler更新UI
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // The first tick shows 59, and each tick re-posts after 1000 ms until
                        // count reaches 0, about 59 seconds later.
                        count--;
                        newCallGetCode.setText(count + "秒后重发");
                        newCallGetCode.setBackgroundResource(R.drawable.radiobutton_gray);
                        if (count > 0) {
                            mhandler.sendEmptyMessageDelayed(0, 1000);
                        } else {
                            // At zero the button is re-enabled, count is reset to 60, and a
                            // listener is installed that re-reads and checks the number before
                            // getCode.
                            newCallGetCode.setClickable(true);
                            count = 60;
                            newCallGetCode.setBackgroundResource(R.drawable.radiobutton_green);
                            newCallGetCode.setText(R.string.getcallcode);
                            newCallGetCode.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    newCallETYes = newCallET.getText().toString();
                                    newCallGetCode.setClickable(false);
                                    if (newCallETYes == null || "".equals(newCallETYes)){
                                        newCallGetCode.setClickable(true);
                                        Toast.makeText(InitNewCallActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
                                    }else {
                                        getCode();
                                    }
                                }
                            });
                        }
                        break;
                    case 1:
                        //提交手机号到服务器
                        //更改手机号URL
                        String infourl = "http://www.community-service.example/index.php?g=App&m=App&a=UpdateUserInfo&loginid=" + callYesSP + "&token=" + tokenSP + "&fieldtype=mobile&fieldval=" + newCallETYes;

                        okhttp3.Callback callback2 = new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // Failures come back as message 2 carrying the toast text, because
                                // toasts are shown by the handler.
                                mhandler.obtainMessage(2, "请检查网络！").sendToTarget();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Only the HTTP status is checked; the response body is not read,
                                // so any success status counts as saved.
                                if (response.isSuccessful()) {
                                    //新手机号即新的loginid
                                    getSharedPreferences("remembercallsp", MODE_PRIVATE).edit().putString("callsp", newCallETYes).commit();
                                    mhandler.obtainMessage(2, "保存成功").sendToTarget();
                                    // Opens the personal info screen and finishes this one, so
                                    // back navigation skips the change form.
                                    startActivity(new Intent(InitNewCallActivity.this, SetPersonInfoActivity.class));
                                    finish();
                                } else {
                                    mhandler.obtainMessage(2, "请检查网络！").sendToTarget();
                                }
                            }
                        };
                        DownJson.httpjson(infourl, callback2);
                        break;
                    case 2:
                        //保存的结果
                        Toast.makeText(InitNewCallActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case 22:
                        // Re-enables the button after a failed send, since no countdown will run.
                        newCallGetCode.setClickable(true);
                        Toast.makeText(InitNewCallActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    private void init() {
        //点击其他地方隐藏键盘
        layoutChangeCall = (PercentRelativeLayout) findViewById(R.id.traceroute_rootview_change_call);
        layoutChangeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpUtils.other(v,InitNewCallActivity.this);
            }
        });
        SharedPreferences sharedPreferencesToken2 = getSharedPreferences("tokensp", MODE_PRIVATE);
        // Read once here; a token saved later is not seen until the activity is created again.
        tokenSP = sharedPreferencesToken2.getString("token", "");
        //获取手机号
        SharedPreferences sharedPreferencesCall = getSharedPreferences("remembercallsp", MODE_PRIVATE);
        callYesSP = sharedPreferencesCall.getString("callsp", "");
        //返回
        ImageView changeInitReturn = (ImageView) findViewById(R.id.change_init_call_return);
        changeInitReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //输入的新手机号
        newCallET = (EditText) findViewById(R.id.change_new_call_edit);
        // Initial read at setup; each get-code tap overwrites it before getCode uses it.
        newCallETYes = newCallET.getText().toString();
        //输入的验证码
        codeET = (EditText) findViewById(R.id.change_code_edit);
        //获取验证码
        newCallGetCode = (RadioButton) findViewById(R.id.change_new_call_get_code);
        newCallGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpUtils.other(v,InitNewCallActivity.this);
                newCallETYes = newCallET.getText().toString();
                // Disabled at once so a double tap cannot send two SMS requests. It is re-enabled
                // below on empty input, or by the handler.
                newCallGetCode.setClickable(false);

                if (newCallETYes == null || "".equals(newCallETYes)){
                    newCallGetCode.setClickable(true);
                    Toast.makeText(InitNewCallActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
                }else {
                    getCode();
                }
            }
        });
        //完成
        newCallSubmit = (Button) findViewById(R.id.change_new_call_submit);
        newCallSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpUtils.other(v,InitNewCallActivity.this);
                // Checks the typed code against the stored code; the update request runs only if
                // that check reports success.
                compareNewCall();
            }
        });
    }

    private void compareNewCall() {
        Callback callback3 = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Message 1 is posted only for an HTTP success with success true in the JSON. Any
                // other reply, and any network failure, gives the user no message.
                if (response.isSuccessful()) {
                    boolean success = false;
                    try {
                        JSONObject jo = new JSONObject(response.body().string());
                        success = jo.getBoolean("success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (success) {
                        mhandler.sendEmptyMessage(1);
                    }
                }
            }
        };
        //比对验证码URL
        String compareURL = "http://www.community-service.example/index.php?g=App&m=App&a=CheckVerifyCode&verifycode=" + codeET.getText().toString() + "&code=" + code;
        //okhttp
        DownJson.httpjson(compareURL, callback3);
    }

    private void getCode() {
        // Stores code for compareNewCall and starts the countdown with message 0, or posts 22 on a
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
        String getPasswdCode = "http://www.community-service.example/index.php?g=App&m=App&a=SendVerifyCode&mobile=" + newCallETYes;
        // Requests an SMS to newCallETYes, the number captured at the tap.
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
