/*
 * Shows one message in full: the message id and user id arrive as intent extras, a background
 * request fetches the message, and the handler writes its title, time and HTML content into the
 * views. init must run first because it binds the views and reads the id that the request URL
 * needs. The callback parses the reply into the title, content and createtime fields on its own
 * thread and only then sends code 0, so the handler reads values that are already set.
 */
package com.dalreto.messages;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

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

public class MessageDetailActivity extends AppCompatActivity {

    private Handler mhandler;
    private String content;
    private int id;
    private String title;
    private String createtime;
    private String userid;
    private TextView msgDetailTitle;
    private TextView msgDetailTime;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        HttpUtils.setColor(this);

        init();


        // Assigned before downMsgDetails starts the request, so the callback always finds the
        // handler set.
        mhandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case 0:
                        msgDetailTitle.setText(title);
                        // If parsing failed, createtime is null and the + "" turns it into the
                        // literal text null.
                        msgDetailTime.setText(createtime + "");
                        String mimeType = "text/html";
                        String encoding = "UTF-8";
                        mWebView.loadDataWithBaseURL("file://", content, mimeType, encoding, "about:blank");
                        break;
                }
            }
        };
        downMsgDetails();

    }

    private void downMsgDetails() {
        Callback downMsgDetailsCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The fields are filled before message 0 is sent, so the handler sees the
                    // parsed values.
                    messageDetailsJson(response.body().string());
                    mhandler.sendEmptyMessage(0);
                }
            }
        };
        DownJson.httpjson("http://www.community-app.example/index.php?g=App&m=App&a=GetMessageInfo&id=" + id + "&listorder=" + userid, downMsgDetailsCallback);
    }

    private void messageDetailsJson(String webUrl) {
        try {
            JSONObject msgDetailJson = new JSONObject(webUrl);
            // The message is nested in an infohtml object. A missing key stops parsing there, so
            // fields after it keep their earlier value.
            JSONObject jsonDetailInfo = msgDetailJson.getJSONObject("infohtml");
            title = jsonDetailInfo.getString("title");
            content = jsonDetailInfo.getString("content");
            createtime = jsonDetailInfo.getString("createtime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views and reads the extras. A missing id extra falls back to 1, and a missing
     * listorders extra leaves userid null.
     */
    private void init() {
        ImageView msgDetailReturn = (ImageView) findViewById(R.id.message_details_return);
        msgDetailReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        msgDetailTitle = (TextView) findViewById(R.id.message_details_title);
        msgDetailTime = (TextView) findViewById(R.id.message_details_time);
        mWebView = (WebView) findViewById(R.id.web_view_message);

        //获取需要的id
        id = getIntent().getIntExtra("id", 1);
        //获取用户登录的id为了标识用户，拿到正确的消息
        userid = getIntent().getStringExtra("listorders");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        // Messages already queued are dropped on pause, so a result posted before pausing never
        // reaches the views.
        mhandler.removeCallbacksAndMessages(null);
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
