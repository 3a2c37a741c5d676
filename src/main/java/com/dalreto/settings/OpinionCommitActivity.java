/*
 * Sends user feedback text to the server, and on opening checks whether the stored login token is
 * still accepted. init() reads the login id, token and username from shared preferences and starts
 * a thread that calls compareCall(). Its reply is parsed into successToken and reported as message
 * 6, and a false flag clears the saved password and sends the user to LoginActivity. The submit
 * button hides the keyboard and calls submitGet(), whose reply is parsed into success and message
 * and reported as message 0. These fields are written in network callbacks and read only inside
 * the Handler.
 */
package com.dalreto.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.payings.LoginActivity;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：意见反馈页面
 **/

public class OpinionCommitActivity extends AppCompatActivity {

    private static final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");
    private ImageView opinnionReturn;
    private NotePad pad;
    private RadioButton opinionSubmit;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Result of the last feedback submission, filled by opinionJson() and shown by message 0. Both
     * keep their old values if a reply fails to parse.
     */
    private boolean success;
    private String message;
    private String callYesSP;
    private String tokenYesSP;
    private String username;
    private Handler mhandler;
    /**
     * Token-check result from bindingListJson(). Its default is false, so a reply that cannot be
     * parsed counts as a lost session in message 6.
     */
    private boolean successToken;
    private String messageToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opinion_commit);
        HttpUtils.setColor(this);
        // Created before init() because the thread started there delivers message 6 through this
        // Handler.
        mhandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        if(success){
                            // The pad is cleared only on success, so text the server rejects stays
                            // in place to be sent again.
                            pad.setText("");
                            // Appending "" turns a null message into the text "null" instead of
                            // throwing.
                            Toast.makeText(OpinionCommitActivity.this,message+"",Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(OpinionCommitActivity.this,message+"",Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 6:
                        if(!successToken){
                            Toast.makeText(OpinionCommitActivity.this,"您已在其他地方登录，请重新登录！",Toast.LENGTH_SHORT).show();
                            // Blanking the stored password, then opening LoginActivity and
                            // finishing, forces a fresh login. This screen passes tag 5; the
                            // report screen passes 6.
                            getSharedPreferences("rememberpasswdsp",MODE_PRIVATE).edit().putString("passwdsp","").commit();
                            Intent intent = new Intent(OpinionCommitActivity.this,LoginActivity.class);
                            intent.putExtra("tag",5);
                            startActivity(intent);
                            finish();
                        }
                        break;
                    default:
                        break;

                }
            }
        };
        init();
    }
    private void init() {
        callYesSP = getSharedPreferences("remembercallsp", Context.MODE_PRIVATE).getString("callsp","");
        tokenYesSP = getSharedPreferences("tokensp", Context.MODE_PRIVATE).getString("token","");
        username = getSharedPreferences("usernamesp", Context.MODE_PRIVATE).getString("username","");
        // The token check runs on its own thread. Its only visible result is message 6, which may
        // arrive while the user is already typing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                compareCall();
            }
        }).start();

        pad = (NotePad) findViewById(R.id.opinion_pad);
        opinnionReturn = (ImageView) findViewById(R.id.opinion_return);
        opinnionReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        opinionSubmit = (RadioButton) findViewById(R.id.opinion_submit);
        opinionSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 关闭小键盘
                HttpUtils.editt(pad,OpinionCommitActivity.this);
                // An empty pad is still sent; the server's reply decides which message is shown.
                submitGet();
            }
        });

    };

    private void submitGet(){
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Toasts need the main thread, so the network-error message is posted to the
                // Handler.
                mhandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OpinionCommitActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    opinionJson(response.body().string());
                    mhandler.sendEmptyMessage(0);
                } else {
                    // A non-2xx reply reuses the failure path with a null exception, which
                    // onFailure never reads.
                    onFailure(call, null);
                }
            }
        };
        // 内容需编码，否则 & 等字符会截断参数
        String content;
        try {
            // For example "a&b c" becomes "a%26b+c". UTF-8 is a charset every Java platform must
            // support, so the raw-text fallback exists only to satisfy the checked exception.
            content = URLEncoder.encode(pad.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            content = pad.getText().toString();
        }
        DownJson.httpjson("http://www.community.example/index.php?g=App&m=App&a=InsertFeedback&loginid="+callYesSP+"&token="
                + tokenYesSP+"&username="+username+"&content="+content,callback);
    }
    private void opinionJson(String string){
        JSONObject o = null;
        try {
            o = new JSONObject(string);
            success = o.getBoolean("success");
            message = o.getString("message");
        } catch (JSONException e) {
        }
    }
    /**
     * Requests the bound-number list only to learn whether the token is still valid; the list
     * itself is never read. A network failure sends no message, so the session is left as it is.
     */
    private void compareCall(){
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    bindingListJson(response.body().string());
                    mhandler.sendEmptyMessage(6);
                }
            }
        };
        DownJson.httpjson("http://www.community.example/index.php?g=App&m=App&a=GetFMobileList&loginid="+callYesSP+"&token="+tokenYesSP,callback);
    }
    private void bindingListJson(String string){
        JSONObject o;
        try {
            o = new JSONObject(string);
            successToken = o.getBoolean("success");
            messageToken = o.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
        super.onDestroy();
        // Drops any 0 or 6 messages still queued when the activity is destroyed.
        mhandler.removeCallbacksAndMessages(null);
    }

}
