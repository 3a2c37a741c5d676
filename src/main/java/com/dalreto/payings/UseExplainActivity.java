/*
 * Fetches usage-explanation HTML from the app server once, when the screen opens. It renders that
 * HTML twice: in a WebView, and through Html.fromHtml in a TextView. downData's OkHttp callback
 * stores content on a background thread and posts message 0, and mhandle renders it on the main
 * thread. The back arrow finishes the activity.
 */
package com.dalreto.payings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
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
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UseExplainActivity extends AppCompatActivity {
    private ImageView useExplainReturn;
    private JSONObject data;
    private String content;
    private WebView mWebView;
    private Handler mhandle;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_explain);
        HttpUtils.setColor(this);
        init();

        // Must exist before downData runs, since its callback posts to this handler; that is why
        // the download starts only after this assignment.
        mhandle=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        String encoding="UTF-8";
                        String mimeType = "text/html";
                        mWebView.loadDataWithBaseURL("file://",content,mimeType,encoding,"about:blank");
                        textView.setText(Html. fromHtml(content));
                        break;
                }
            }
        };
        downData();
    }

    private void downData(){
        okhttp3.Callback callback=new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jo = new JSONObject(response.body().string());
                        data=jo.getJSONObject("Data");
                        content=data.getString("content");
                        // Reached only after both the Data and content lookups succeed, so a
                        // missing key leaves the screen empty instead of rendering null.
                        mhandle.sendEmptyMessage(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        DownJson.httpjson("http://www.app-server.example/index.php?g=App&m=App&a=Explain",callback);
    }

    private void init() {
        useExplainReturn= (ImageView) findViewById(R.id.use_explain_return);
        textView= (TextView) findViewById(R.id.use_explain);
        mWebView= (WebView) findViewById(R.id.web_view_explain);
        //设置返回上一个activity
        useExplainReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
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
        // Removes a pending render message so it cannot reach the views of a destroyed activity.
        mhandle.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
