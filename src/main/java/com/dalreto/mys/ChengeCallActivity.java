/*
 * Lets a user begin changing their phone number by proving they still hold the current one, which
 * arrives as the "call" intent extra. Tapping the change control opens a dialog where the user
 * requests an SMS code (getProve) and then submits it (compare). Both requests go through DownJson
 * with OkHttp callbacks, and these report back only by posting what codes to mhandler: 0 runs the
 * resend countdown, 1 opens InitNewCallActivity, and 22 reports a failed send. getProve must
 * succeed before compare, because the check sends back the code value it stored.
 */
package com.dalreto.mys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.HttpUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChengeCallActivity extends AppCompatActivity {

    /**
     * Full current number from the intent, sent unchanged as the mobile parameter of the send-code
     * request.
     */
    private String call;
    /**
     * Characters of call from index 7 on, shown in the dialog prompt as the number's tail.
     */
    private String callFour;
    private EditText chengeCallET;
    private Button chengeCallGetProve;
    private Handler mhandler;
    private String session_id;
    /**
     * Returned by the send-code request and echoed back to the check request; stays 0 if no send
     * has succeeded yet.
     */
    private int code;
    private String sendcodemessage;
    private String chengeCallETYes;
    private AlertDialog dialog;
    int count = 60;//重新获取短信的时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chenge_call);
        //设置状态栏透明
        HttpUtils.setColor(this);
        //返回
        ImageView changeCallReturn = (ImageView) findViewById(R.id.change_call_return);
        changeCallReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //获取intent延伸过来的手机号
        Intent intent = getIntent();
        call = intent.getStringExtra("call");
        // Requires a non-null extra of at least 7 characters, otherwise this throws; for example
        // "13912345678" gives "5678".
        callFour = call.substring(7);

        //handler更新UI
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Each tick lowers count before showing it, so the first tick after a send
                        // shows 59. It then re-posts itself every 1000 ms until count reaches 0,
                        // about 59 seconds later.
                        count--;
                        chengeCallGetProve.setText(count + "秒后重发");
                        chengeCallGetProve.setBackgroundResource(R.drawable.radiobutton_gray);
                        if (count > 0) {
                            mhandler.sendEmptyMessageDelayed(0, 1000);
                        } else {
                            // At zero the button is re-enabled and count goes back to 60 for the
                            // next round. A listener is installed that checks call before sending
                            // again.
                            chengeCallGetProve.setClickable(true);
                            count = 60;
                            chengeCallGetProve.setBackgroundResource(R.drawable.radiobutton_green);
                            chengeCallGetProve.setText(R.string.getcallcode);
                            chengeCallGetProve.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    chengeCallGetProve.setClickable(false);
                                    if (call == null || "".equals(call)){
                                        Toast.makeText(ChengeCallActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
                                    }else {
                                        getProve();
                                    }
                                }
                            });
                        }
                        break;
                    case 1:
                        // Sent by compare only when the server answers success true; opens the
                        // screen for entering the new number.
                        startActivity(new Intent(ChengeCallActivity.this, InitNewCallActivity.class));
                        break;
                    case 22:
                        // A failed send re-enables the button that the tap disabled, so the user
                        // can retry; no countdown starts.
                        chengeCallGetProve.setClickable(true);
                        Toast.makeText(ChengeCallActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    //点击更换手机执行方法
    public void changeCallClick(View view) {
        //布局加载器
        LayoutInflater inflater = LayoutInflater.from(this);
        // Each call inflates a new dialog view and rebinds chengeCallET, chengeCallGetProve and
        // dialog to it. The handler's countdown therefore updates the button of the latest dialog.
        View enterDialog = inflater.inflate(R.layout.dialog_change_call, null);
        //提醒语
        TextView chengeCallRemind = (TextView) enterDialog.findViewById(R.id.change_call_remind);
        chengeCallRemind.setText("输入手机尾号" + callFour + "接收到的短信验证码");
        //输入验证码
        chengeCallET = (EditText) enterDialog.findViewById(R.id.change_prove_et);
        chengeCallETYes = chengeCallET.getText().toString();
        //获取验证码
        chengeCallGetProve = (Button) enterDialog.findViewById(R.id.change_call_get_prove);
        chengeCallGetProve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps cannot send several SMS requests; the
                // countdown or message 22 re-enables it.
                chengeCallGetProve.setClickable(false);
                getProve();
            }
        });
        //下一步
        RadioButton chengeCallGetYES = (RadioButton) enterDialog.findViewById(R.id.change_call_yes);
        chengeCallGetYES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // compare only starts an asynchronous request, so the dialog closes before the
                // result arrives; a success comes later as message 1.
                compare();
                dialog.dismiss();
            }
        });
        RadioButton chengeCallGetNO = (RadioButton) enterDialog.findViewById(R.id.change_call_no);
        chengeCallGetNO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //自定义的dialog布局
        dialog = new AlertDialog.Builder(this).setView(enterDialog).create();
        dialog.show();
    }

    private void compare() {
        // Re-read at the moment of checking, since the value taken when the dialog was built holds
        // only what had been typed by then.
        chengeCallETYes = chengeCallET.getText().toString();
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Navigation needs both an HTTP success status and a JSON body whose success is
                // true; a parse error leaves success false.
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
        String compareURL = "http://www.community-service.example/index.php?g=App&m=App&a=CheckVerifyCode&verifycode=" + chengeCallETYes + "&code=" + code;
        //okhttp
        DownJson.httpjson(compareURL, callback);
    }

    private void getProve() {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Posts 22 so the handler re-enables the get-code button and shows the network
                // toast.
                mhandler.sendEmptyMessage(22);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jo = new JSONObject(response.body().string());
                        // If a key is missing, the JSON exception skips the remaining assignments,
                        // yet message 0 below still starts the countdown.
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
        String codeURL = "http://www.community-service.example/index.php?g=App&m=App&a=SendVerifyCode&mobile=" + call;
        //okhttp
        DownJson.httpjson(codeURL, callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's resume to the analytics agent; paired with the onPause call below.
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
        // Drops pending countdown ticks and queued messages so the handler does not update views
        // of a destroyed activity.
        mhandler.removeCallbacksAndMessages(null);
    }
}
