/*
 * Signs a user in with a phone number and password, then sends them on to the screen they came
 * from. loginClick builds a request URL from the two fields and dataToken sends it; the response
 * callback parses the JSON into shared fields and then posts message 0 to the Handler, which runs
 * on the main thread. The Handler reads those fields, saves them to several SharedPreferences
 * files and picks the next activity from the "tag" extra. init pre-fills the inputs from the same
 * preference files and keeps the remember-password switch in step with toggleCount.
 */
package com.dalreto.payings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMKit;
import com.umeng.analytics.MobclickAgent;
import com.dalreto.accounts.Accounts;
import com.dalreto.mycommunity.R;
import com.dalreto.mys.My;
import com.dalreto.settings.BindingCallActivity;
import com.dalreto.settings.OpinionCommitActivity;
import com.dalreto.settings.ReportCommitActivity;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.EditTextClearTools;
import com.dalreto.utils.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText loginEdit,loginPasswd;
    private ImageView loginLog,loginReturn,loginDelPic,loginPasswdDelPic,rememberPasswd;
    private RadioButton register,forgetPasswd;
    private RelativeLayout layout;
    private Handler handle;
    private String callYesSP;
    private AlertDialog dialog;
    private String passwdYesSP;
    /**
     * Login input plus the values parsed from the server reply; loginTokenJS writes them on the
     * callback thread and the Handler reads them afterwards, so they carry the result between the
     * two.
     */
    private String callsp,passwdsp,loginTokenURL,message,token,ismian,username,listorder,switchs,insertpd;
    private boolean success;
    /**
     * These hold the booleans returned by the synchronous commit() calls in the Handler; nothing
     * in this class reads them.
     */
    private boolean rememberCallSP,usernameSP,loginPasswdSP,nopasswdSP,tokenSP;
    private String passwdSwitchs,passwdSwitch;
    /**
     * Static, so it outlives this activity; it is set only after a successful login, and case 7 of
     * the Handler depends on it being set first.
     */
    public static YWIMKit mIMKit;
    /**
     * Even means the remember-password switch is off and odd means it is on; init starts it at 1
     * when a saved switch value exists.
     */
    private int toggleCount = 0;
    private int color = Color.GREEN;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        HttpUtils.setColor(this);
        init();
        // This is read once, before any login, so case 1 of the Handler uses the value as it stood
        // when the screen opened.
        switchs = getSharedPreferences("payinginsertpasswd", MODE_PRIVATE).getString("switch", "");
        //处理登录请求返回的结果
        handle = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch (msg.what){
                    case 0:
                        // success keeps its default of false if no reply was ever parsed, and
                        // after a partly failed parse it keeps whatever value was last set.
                        if (success){
                            // commit() writes synchronously, so dialogPasswd, which can run right
                            // after this, already sees the password that was just entered.
                            rememberCallSP = getSharedPreferences("remembercallsp",MODE_PRIVATE).edit().putString("callsp",callsp).commit();
                            loginPasswdSP = getSharedPreferences("rememberpasswdsp",MODE_PRIVATE).edit().putString("passwdsp",passwdsp).commit();
                            getSharedPreferences("listordersp",MODE_PRIVATE).edit().putString("listorder",listorder).apply();
                            nopasswdSP = getSharedPreferences("noremebersp",MODE_PRIVATE).edit().putString("callsp",callsp).commit();
                            getSharedPreferences("fillin",MODE_PRIVATE).edit().putString("insertpd",passwdsp).commit();
                            getSharedPreferences("rememberismainsp",MODE_PRIVATE).edit().putString("ismain",ismian).apply();
                            tokenSP = getSharedPreferences("tokensp",MODE_PRIVATE).edit().putString("token",token).commit();
                            usernameSP = getSharedPreferences("usernamesp",MODE_PRIVATE).edit().putString("username",username).commit();
                            mIMKit = YWAPI.getIMKitInstance(LoginActivity.this, callsp, "YOUR_IM_APP_KEY");
                            //根据来源页面跳转
                            int tag =getIntent().getIntExtra("tag",1);
                            switch (tag){
                                case 1:
                                        // When the payment password switch is set, the user must
                                        // retype the login password in a dialog before reaching
                                        // Paying; with it unset they go straight through.
                                        if (switchs != null && !"".equals(switchs)) {
                                            dialogPasswd();
                                        } else {
                                            startActivity(new Intent(LoginActivity.this, Paying.class));
                                            finish();
                                        }
                                    break;
                                case 2:
                                    startActivity(new Intent(LoginActivity.this,My.class));
                                    finish();
                                    break;
                                case 3:
                                    startActivity(new Intent(LoginActivity.this, Accounts.class));
                                    finish();
                                    break;
                                case 4:
                                    startActivity(new Intent(LoginActivity.this, BindingCallActivity.class));
                                    finish();
                                    break;
                                case 5:
                                    startActivity(new Intent(LoginActivity.this, OpinionCommitActivity.class));
                                    finish();
                                    break;
                                case 6:
                                    startActivity(new Intent(LoginActivity.this, ReportCommitActivity.class));
                                    finish();
                                    break;
                                case 7:
                                    // mIMKit was created a few lines earlier in this same branch,
                                    // so it cannot be null here.
                                    Intent intent = mIMKit.getChattingActivityIntent("admin", "YOUR_APP_KEY");
                                    startActivity(intent);
                                    finish();
                                    break;
                            }


                        }else {
                            //跳出toast提示
                            Toast.makeText(LoginActivity.this,""+message,Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };

    }

    private void init(){
        layout =(RelativeLayout) findViewById(R.id.traceroute_rootview_login);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpUtils.other(v,LoginActivity.this);
            }
        });


        // An empty default means a first-time user sees blank fields.
        callYesSP = getSharedPreferences("remembercallsp", MODE_PRIVATE).getString("callsp", "");//记住电话号码
        passwdSwitchs = getSharedPreferences("passwdswitchs", MODE_PRIVATE).getString("passwdswitch", "");//记住密码开关
        passwdSwitch = getSharedPreferences("rememberpasswdsp", MODE_PRIVATE).getString("passwdsp", "");//记住密码
        insertpd = getSharedPreferences("fillin", MODE_PRIVATE).getString("insertpd", "");//填入密码
        //注册按钮
        register = (RadioButton) findViewById(R.id.login_button_register);
        //返回按钮
        loginReturn= (ImageView) findViewById(R.id.login_return) ;
        //登录按钮
        loginLog =(ImageView) findViewById(R.id.login_log) ;
        //登录输入
        loginEdit=(EditText) findViewById(R.id.login_edit) ;
        //清除图片
        loginDelPic=(ImageView)findViewById(R.id.login_del_pic) ;
        //预制用户手机号
        loginEdit.setText(callYesSP);
        //密码输入
        loginPasswd=(EditText) findViewById(R.id.login_passwd_edit) ;
        //清除图片
        loginPasswdDelPic=(ImageView)findViewById(R.id.login_passwd_del_pic) ;
        //记住密码图片
        rememberPasswd=(ImageView) findViewById(R.id.login_remember_pic);
        //忘记密码
        forgetPasswd = (RadioButton) findViewById(R.id.login_forget_passwd);
        forgetPasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this,SeekPasswdActivity.class));
            }
        });
        //init页面******************
        if (passwdSwitchs != null && !"".equals(passwdSwitchs)) {
            rememberPasswd.setImageResource(R.drawable.fk_8);
            toggleCount = 1;
            loginPasswd.setText(insertpd);
        }
        //init页面结束****************

        //输入框清除按钮
        EditTextClearTools.addclerListener(loginEdit,loginDelPic);
        EditTextClearTools.addclerListener(loginPasswd,loginPasswdDelPic);
        //返回事件
        loginReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //记住密码事件
        rememberPasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: if the switch was saved on, the count is 1, so the first tap takes the
                // odd branch, clears the stored switch and shows fk_9, leaving the count at 2; the
                // next tap turns it on again.
                if (toggleCount%2 == 0){
                    // Any non-empty string counts as on, because init and the check in onCreate
                    // only test for emptiness.
                    getSharedPreferences("passwdswitchs",MODE_PRIVATE).edit().putString("passwdswitch","passwdswitch").commit();
                    rememberPasswd.setImageResource(R.drawable.fk_8);
                    toggleCount++;
                } else{
                    toggleCount++;
                    rememberPasswd.setImageResource(R.drawable.fk_9);
                    getSharedPreferences("passwdswitchs",MODE_PRIVATE).edit().putString("passwdswitch","").commit();
                }
            }
        });
        //注册跳转
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                finish();
            }
        });

    }
    private void dialogPasswd(){
        // This is read when the dialog opens, which is after the Handler has committed the new
        // password, so the check compares against the password just used to log in.
        passwdYesSP = getSharedPreferences("rememberpasswdsp", MODE_PRIVATE).getString("passwdsp", "");
        //登录弹窗
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_change_username,null);
        TextView title = (TextView) view.findViewById(R.id.dialog_change_username_title);
            title.setText("密码验证");
        RadioButton save = (RadioButton) view.findViewById(R.id.change_username_determine);
        final EditText dialogUserName = (EditText) view.findViewById(R.id.dialog_username);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String getDialogUsername = dialogUserName.getText().toString();
                // The dialog only closes on a match; a wrong entry shows a toast and leaves the
                // dialog open for another try.
                if (passwdYesSP.equals(getDialogUsername)){
                    startActivity(new Intent(LoginActivity.this, Paying.class));
                    dialog.dismiss();
                    finish();
                }else{
                    Toast.makeText(LoginActivity.this,"密码输入错误！",Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();
    }
    //当点击登录按钮时，获得用户名跟密码 验证是否输入成功
    public void loginClick(View view){
        callsp =loginEdit.getText() .toString();
        passwdsp =loginPasswd.getText() .toString();
        // getText().toString() does not return null for an EditText, so in practice only the
        // empty-string tests decide this branch.
        if(callsp == null || "".equals(callsp)|| passwdsp == null || "".equals(passwdsp)){
            Toast.makeText(LoginActivity.this, "用户名和密码不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Both values are URL-encoded so characters such as '&' or '=' in a password don't
                // break the query string.
                loginTokenURL = "http://api.example/index.php?g=App&m=App&a=UserLogin&loginid="
                        + URLEncoder.encode(callsp, "UTF-8") + "&password=" + URLEncoder.encode(passwdsp, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this fallback with raw values is not
                // expected to run.
                loginTokenURL = "http://api.example/index.php?g=App&m=App&a=UserLogin&loginid="
                        + callsp + "&password=" + passwdsp;
            }
            dataToken();
        }
    }
    //登录 获取JSON信息
    private void dataToken(){
        // OkHttp runs this callback off the main thread, which is why the result goes through the
        // Handler before any UI work.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 2xx reply is parsed and passed on; any other status sends no message, so
                // the screen shows nothing.
                if (response.isSuccessful()){
                    loginTokenJS(response.body().string());
                    // The message is sent after parsing, so the Handler always sees the fields
                    // from this reply, or their old values where parsing stopped early.
                    handle.sendEmptyMessage(0);
                }
            }
        };
        DownJson.httpjson(loginTokenURL, callback);
    }
    //解析JSON信息
    private void loginTokenJS(String string){
        try {
            // The keys are read in order and a JSONException is swallowed, so if "token" is
            // missing, success and message are already updated while token, username, Ismian and
            // listorder keep their earlier values.
            JSONObject jo = new JSONObject(string);
            success = jo.getBoolean("success");
            message =jo.getString("message");
            token = jo.getString("token");
            username = jo.getString("username");
            ismian = jo.getString("Ismian");
            listorder = jo.getString("listorder");
        } catch (JSONException e) {
        }
    }
    //友盟统计
    @Override
    public void onResume(){
        super.onResume();
        // The analytics agent is told about each resume and pause so it can time how long the
        // screen is shown.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        //移除所有未处理的消息
        handle.removeCallbacksAndMessages(null);
        super.onDestroy();

    }
}
