/*
 * Shows the signed-in user's account balances by type, fetched in one request when the screen
 * opens. onCreate reads the stored login id, token and ismain flag in init(), builds the request
 * URL from them, creates the main-thread handler, then starts the download. The network callback
 * parses the JSON into fields on a background thread and posts message 0 or 22. The handler then
 * fills the views, sends the user back to login when success is false, or shows a network error.
 */
package com.dalreto.accounts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.payings.LoginActivity;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.HttpUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Accounts extends AppCompatActivity {

    private Handler mhandler;
    private TextView accountLookTv;
    private TextView accountBuyTv;
    private TextView accountChronic1Tv;
    private TextView accountChronic2Tv;
    private TextView accountSeriousTv;


    private String aLookAmount;
    private String aBuyAmount;
    private String aChronic1Amount;
    private String aChronic2Amount;
    private String aSeriousAmount;

    /**
     * Parsed from the response; false sends the user back to the login screen.
     */
    private boolean successToken;
    /**
     * Null until a response has been parsed at least as far as the message key.
     */
    private String messageToken;
    private String MYACCOUNTURL;
    /**
     * Disease names for the two chronic categories; an empty string keeps the radio buttons'
     * layout text.
     */
    private String chronic1_disease;
    private String chronic2_disease;
    private RadioButton chronic1RadioButton;
    private RadioButton chronic2RadioButton;
    private RadioButton acuntsPayingList;
    private String tokenSP;
    private String callYesSP;
    private String ismain;
    private ProgressBar progressBars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acunts);

        HttpUtils.setColor(this);
        progressBars = (ProgressBar) findViewById(R.id.progressbar);
        // The spinner and the halfAlpha(true) state stay until the handler handles message 0 or
        // 22, and both of those undo them.
        progressBars.setVisibility(View.VISIBLE);
        HttpUtils.halfAlpha(this, true);

        init();
        // Built after init() so the stored values are already read. They are concatenated
        // unencoded: login id abc, token t1 and ismain 1 give ...&loginid=abc&token=t1&Ismian=1.
        MYACCOUNTURL = "http://www.service.example/index.php?g=App&m=App&a=GetPayType&loginid=" + callYesSP + "&token=" + tokenSP + "&Ismian=" + ismain;
        // A no-arg Handler created here posts to the main looper. The HTTP callback runs off the
        // main thread and must go through this handler to touch views.
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        HttpUtils.halfAlpha(Accounts.this, false);
                        progressBars.setVisibility(View.GONE);
                        // A parsed success of false blanks the remembered password in
                        // rememberpasswdsp, opens LoginActivity with tag 3 and closes this screen.
                        if (successToken) {
                            if (!"".equals(chronic1_disease))
                                chronic1RadioButton.setText(chronic1_disease);
                            if (!"".equals(chronic2_disease))
                                chronic2RadioButton.setText(chronic2_disease);
                            // The amount string is shown as the server sent it, so look_amount
                            // "12.50" displays as ¥ 12.50元.
                            accountLookTv.setText("¥ " + aLookAmount + "元");
                            accountBuyTv.setText("¥ " + aBuyAmount + "元");
                            accountChronic1Tv.setText("¥ " + aChronic1Amount + "元");
                            accountChronic2Tv.setText("¥ " + aChronic2Amount + "元");
                            accountSeriousTv.setText("¥ " + aSeriousAmount + "元");
                        } else {
                            Toast.makeText(Accounts.this, "您已在其他地方登录，请重新登录！", Toast.LENGTH_SHORT).show();
                            SharedPreferences sp = getSharedPreferences("rememberpasswdsp", MODE_PRIVATE);
                            sp.edit().putString("passwdsp", "").commit();
                            Intent intent = new Intent(Accounts.this, LoginActivity.class);
                            intent.putExtra("tag", 3);
                            startActivity(intent);
                            finish();
                        }
                        break;
                    // Sent for transport failures, non-2xx responses, and bodies that could not be
                    // parsed as far as the message key.
                    case 22:
                        progressBars.setVisibility(View.GONE);
                        HttpUtils.halfAlpha(Accounts.this, false);
                        Toast.makeText(Accounts.this, "请检查网络！", Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }

            }
        };
        // Must run after mhandler is assigned, because the callback posts to it.
        downAccountData();
    }

    private void downAccountData() {
        // The callback parses into the fields on its own thread before sending the message, so the
        // handler reads values that are already set.
        DownJson.httpjson(MYACCOUNTURL, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mhandler.sendEmptyMessage(22);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String jsontext = response.body().string();
                    accountJson(jsontext);
                    // 读不出 success 和 message（不是服务器的回答）时按网络错误处理，不当作登录失效
                    mhandler.sendEmptyMessage(messageToken != null ? 0 : 22);
                } else {
                    mhandler.sendEmptyMessage(22);
                }
            }
        });
    }

    private void accountJson(String jsontext) {
        try {
            JSONObject jo = new JSONObject(jsontext);
            // getBoolean and getString throw JSONException on a missing key. Parsing therefore
            // stops at the first absent key, and every later field keeps its previous value, which
            // is null on the first load.
            successToken = jo.getBoolean("success");
            messageToken = jo.getString("message");
            JSONObject joData = jo.getJSONObject("Data");
            aLookAmount = joData.getString("look_amount");
            aBuyAmount = joData.getString("buy_amount");
            aChronic1Amount = joData.getString("chronic1_amount");
            aChronic2Amount = joData.getString("chronic2_amount");
            aSeriousAmount = joData.getString("serious_amount");
            chronic1_disease = joData.getString("chronic1_disease");
            chronic2_disease = joData.getString("chronic2_disease");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        // Each of the three preference reads defaults to an empty string, which then goes into the
        // URL as an empty parameter.
        SharedPreferences getsp = getSharedPreferences("rememberismainsp", MODE_PRIVATE);
        ismain = getsp.getString("ismain", "");
        ImageView acuntsReturn = (ImageView) findViewById(R.id.acunts_return);
        chronic1RadioButton = (RadioButton) findViewById(R.id.my_account_chronic1_amount);
        chronic2RadioButton = (RadioButton) findViewById(R.id.my_account_chronic2_amount);
        acuntsPayingList = (RadioButton) findViewById(R.id.acunts_paying_list);
        SharedPreferences sptoken = getSharedPreferences("tokensp", MODE_PRIVATE);
        tokenSP = sptoken.getString("token", "");
        SharedPreferences spname = getSharedPreferences("remembercallsp", MODE_PRIVATE);

        callYesSP = spname.getString("callsp", "");
        accountLookTv = (TextView) findViewById(R.id.my_account_look_amount_tv);
        accountBuyTv = (TextView) findViewById(R.id.my_account_buy_amount_tv);
        accountChronic1Tv = (TextView) findViewById(R.id.my_account_chronic1_amount_tv);
        accountChronic2Tv = (TextView) findViewById(R.id.my_account_chronic2_amount_tv);
        accountSeriousTv = (TextView) findViewById(R.id.my_account_serious_amount_tv);
        // Opens the paged payment history list.
        acuntsPayingList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Accounts.this, ShoppingListActivity.class);
                startActivity(intent);
            }
        });
        acuntsReturn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // Drops result messages already queued, so none is handled after the activity leaves the
        // foreground.
        mhandler.removeCallbacksAndMessages(null);
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
