/*
 * Binds an extra mobile number to the logged-in account in three server round trips: send an SMS
 * code, check the code the user typed, then submit the binding. On open, a background thread
 * fetches the numbers already bound, and the same reply tells whether the stored token is still
 * valid. Each successful response writes its results into fields and posts a what-code to
 * mhandler, which does the UI work on the main thread. The codes are 3 for the countdown, 4 for
 * the checked code, 5 for the submitted binding and 6 for the token check. Message 4 is the only
 * caller of bindingNewCall, so a binding is sent only after a successful code check.
 */
package com.dalreto.settings;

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
import com.dalreto.payings.LoginActivity;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingCallActivity extends AppCompatActivity {
    private ImageView bindingReturn;
    private EditText bindingCall;
    private EditText bindingCode;
    private RadioButton bindingGetCode;
    private String session_id;
    /**
     * Server-issued value from SendVerifyCode, sent back by submit alongside the user's code; it
     * stays 0 until a code request succeeds.
     */
    private int code;
    private String sendcodemessage;
    private Handler mhandler;
    /**
     * Seconds left in the resend countdown; case 3 decrements it and resets it to 60 when it
     * reaches 0.
     */
    int count=60;
    /**
     * Number captured when the code was requested; the already-bound check and the binding use
     * this value, not whatever the field holds at submit time.
     */
    private String bindingCallNumble;
    private String call;
    private String callYesSP;
    private String tokenSP;
    /**
     * Numbers already bound, filled by bindingListJson; it is null until the lookup answers.
     */
    private List<String> list;
    private JSONArray data;
    private boolean successToken;
    private String messageToken;
    private String message;
    private boolean successCode;
    private String bindingCodeGetTv;
    private boolean successSubmit;
    private String successMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_call);
        HttpUtils.setColor(this);

        // Created before init() because init starts compareCall, whose callback posts message 6 to
        // this handler.
        mhandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
        /**
         * 过60秒可重新获取验证码
         */
                    case 3:
                        // Each tick lowers count and reschedules itself 1000 ms later while count
                        // > 0. Starting from 60, the first tick shows 59 and the sixtieth reaches
                        // 0. That tick restores the green button, its label and clickability, and
                        // resets count to 60 for the next round.
                        count--;
                        bindingGetCode.setText(count+"秒后重发");
                        bindingGetCode.setBackgroundResource(R.drawable.radiobutton_gray);
                        if(count>0){
                            mhandler.sendEmptyMessageDelayed(3,1000);
                        }else{
                            bindingGetCode.setClickable(true);
                            count=60;
                            bindingGetCode.setBackgroundResource(R.drawable.radiobutton_green);
                            bindingGetCode.setText(R.string.getcallcode);
                            // Replaces the listener set in init, so from here on a tap requests a
                            // code for the number currently in the field.
                            bindingGetCode.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getCode();
                                }
                            });
                        }
                        // Clears the checked state on every tick, since tapping a RadioButton
                        // checks it.
                        bindingGetCode.setChecked(false);

                    break;
                    /**
                     * 判断验证码是否成功
                     */
                    case 4:
                        if (successCode) {
                            // A null list means the bound-number lookup has not answered yet, and
                            // it is treated as having no existing bindings.
                            if (list == null || !list.contains(bindingCallNumble)) {
                                bindingNewCall();
                            } else {
                                Toast.makeText(BindingCallActivity.this, "该手机号码已经绑定！", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(BindingCallActivity.this, "验证码错误！", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    /**
                     * 提交绑定新手机号
                     */
                    case 5:
                        if (successSubmit) {
                            Intent intent=new Intent(BindingCallActivity.this,BindingSuccessActivity.class);
                            startActivity(intent);
                            Toast.makeText(BindingCallActivity.this, "" + successMessage, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(BindingCallActivity.this, "" + successMessage, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    /**
                     * 验证token
                     */
                    case 6:
                        // A false success from the list lookup is treated as an expired session.
                        // The remembered password is cleared so it cannot be reused, and
                        // LoginActivity opens with tag 4.
                        if (!successToken) {
                            Toast.makeText(BindingCallActivity.this, "您已在其他地方登录，请重新登录！", Toast.LENGTH_SHORT).show();
                            getSharedPreferences("rememberpasswdsp", MODE_PRIVATE).edit().putString("passwdsp", "").commit();
                            Intent intent = new Intent(BindingCallActivity.this, LoginActivity.class);
                            intent.putExtra("tag", 4);
                            startActivity(intent);
                            finish();
                        }
                        break;
                }
            }
        };
        init();

    }

    private void init() {
        // Token and login number saved at login; both go into the list and binding URLs, and the
        // empty default gives empty query values.
        tokenSP = getSharedPreferences("tokensp", MODE_PRIVATE).getString("token", "");
        callYesSP=getSharedPreferences("remembercallsp",MODE_PRIVATE).getString("callsp","");
            /*
                    *************************
            步骤一：验证手机号是否绑定
             */
        /**
         * 新线程提前下载列表
         */
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the bound-number lookup on its own thread as soon as the screen opens; the
                // result comes back through message 6.
                compareCall();
            }
        }).start();

/*
        ***********************************
步骤二：获取验证码
 */

        bindingReturn= (ImageView) findViewById(R.id.binding_return);
        bindingCall= (EditText) findViewById(R.id.binding_new_call_edit);
        bindingCode= (EditText) findViewById(R.id.binding_code_edit);
        bindingGetCode= (RadioButton) findViewById(R.id.binding_get_code);
        Button bindingSubmit= (Button) findViewById(R.id.binding_submit);

        bindingReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bindingGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call =bindingCall.getText().toString();
                // Disabled before the request so repeated taps do not send several codes; it is
                // re-enabled on empty input, on failure, or when the countdown ends.
                bindingGetCode.setClickable(false);
                if (call==null || "".equals(call)){
                    bindingGetCode.setClickable(true);
                    Toast.makeText(BindingCallActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
                }else {
                    getCode();
                }
            }
        });

        bindingSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Starts the code check; its result arrives as message 4, which may then start
                 // the binding.
                 submit();
            }
        });
    }


    private void compareCall() {
        okhttp3.Callback callback=new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    bindingListJson(response.body().string());
                    mhandler.sendEmptyMessage(6);
                }
            }
        };
        String compareURL="http://www.app-server.example/index.php?g=App&m=App&a=GetFMobileList&loginid="+callYesSP+"&token="+tokenSP;
        DownJson.httpjson(compareURL,callback);
    }

    /**
     * Parses {success, message, Data:[{mobile}]} into successToken and list. list is replaced
     * first, so a parse error leaves it empty or partly filled. If the error comes before success
     * is read, successToken keeps its earlier value, false at first, which message 6 treats as a
     * lost session.
     */
    private void bindingListJson(String json) {
        list=new ArrayList<>();
        try {
            JSONObject jo=new JSONObject(json);
            successToken=jo.getBoolean("success");
            messageToken=jo.getString("message");
            data=jo.getJSONArray("Data");

            for(int i=0;i<data.length();i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                String numble = jsonObject.getString("mobile");
                // Here i always equals the list's current size, so this appends numbers in server
                // order.
                list.add(i, numble);
            }
        } catch (JSONException e) {
        }
    }

    private void bindingNewCall() {
        okhttp3.Callback callback=new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jo = new JSONObject(response.body().string());
                        successSubmit=jo.getBoolean("success");
                        successMessage=jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mhandler.sendEmptyMessage(5);
                }
            }
        };
        // Sends the number captured in getCode together with the stored login number and token.
        String compareURL="http://www.app-server.example/index.php?g=App&m=App&a=FamiliarityMobile&loginid="+callYesSP+"&token="+tokenSP+"&mobile="+bindingCallNumble;
        DownJson.httpjson(compareURL,callback);
    }

    private void submit() {
        okhttp3.Callback callback=new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jo = new JSONObject(response.body().string());
                        successCode=jo.getBoolean("success");
                        message=jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mhandler.sendEmptyMessage(4);
                }
            }
        };
        bindingCodeGetTv=bindingCode.getText().toString();
        // The typed code and the server's code value go as plain query parameters, and the server
        // decides whether they match.
        String compareURL="http://www.app-server.example/index.php?g=App&m=App&a=CheckVerifyCode&verifycode="+bindingCodeGetTv+"&code="+code;
        DownJson.httpjson(compareURL,callback);
    }

    private void getCode() {
        okhttp3.Callback callback = new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors arrive on an OkHttp thread, so the button and toast updates are
                // posted to the main thread.
                mhandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bindingGetCode.setClickable(true);
                        Toast.makeText(BindingCallActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jo = new JSONObject(response.body().string());
                        code=jo.getInt("code");
                        session_id=jo.getString("session_id");
                        sendcodemessage=jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Posted even when parsing failed, so the countdown starts whenever the server
                    // answers with a success status.
                    mhandler.sendEmptyMessage(3);
                } else {
                    // A non-2xx reply takes the same path as a network error; that path does not
                    // read the null exception.
                    onFailure(call, null);
                }
            }
        };
        bindingCallNumble=bindingCall.getText().toString();
        DownJson.httpjson("http://www.app-server.example/index.php?g=App&m=App&a=SendVerifyCode&mobile="+bindingCallNumble,callback);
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
        // Removes queued countdown ticks and results so no tick reschedules itself after destroy.
        mhandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
