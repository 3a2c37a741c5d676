/*
 * Loads one payment order by the id passed in the idaccount extra and shows its money, address,
 * pay type, pay code and creation time. init() binds the views and builds the order URL from the
 * stored login id, token and Ismian; onCreate then creates mhandler before calling downData(),
 * because the OkHttp callback posts to it. The callback parses the reply into fields and posts
 * message 0 to fill the views, or 22 to report a network failure. Tapping the back button or the
 * success icon closes the screen.
 */
package com.dalreto.payings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class PayingDetailActivity extends AppCompatActivity {
    private int id;
    private String money;
    private String address;
    private String paycode;
    private String paytype;
    private String createtime;
    private Handler mhandler;
    /**
     * Data object of the last reply; every shown field is read from it.
     */
    private JSONObject data;
    private String shopName;
    private String callYesSP;
    private String tokenSP;
    private String ismain;
    private String accountUri;
    private String idAccount;
    //交易金额
    private TextView moneyTv;
    //地址
    private TextView addressTv;
    //支付类型
    private TextView paytypeTv;
    //支付代码
    private TextView paycodeTv;
    //创建时间
    private TextView createtimeTv;

    private ImageView detailReturn;
    private ImageView successPic;
    /**
     * True only after success and every Data key parsed; the parser sets it to false when any key
     * is missing.
     */
    private boolean detailSuccess;

    private ProgressBar progressBars;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paying_detail);
        HttpUtils.setColor(this);
        progressBars = (ProgressBar) findViewById(R.id.progressbar);
        progressBars.setVisibility(View.VISIBLE);
        HttpUtils.halfAlpha(this, true);
        init();
        //获取handler完成线程通信
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Both cases hide the progress bar, so it never stays up once a reply or failure
                // arrives.
                switch (msg.what) {
                    case 0://此时得到数据了。
                        progressBars.setVisibility(View.GONE);
                        HttpUtils.halfAlpha(PayingDetailActivity.this, false);
                        // When parsing failed the views keep their layout text and only the
                        // spinner disappears.
                        if (detailSuccess) {
                            // e.g. money "12.50" is shown as "¥ 12.50元".
                            moneyTv.setText("¥ " + money + "元");
                            addressTv.setText(address);
                            createtimeTv.setText(createtime);
                            paytypeTv.setText(paytype);
                            paycodeTv.setText(paycode);
                        }
                        break;
                    case 22:
                        progressBars.setVisibility(View.GONE);
                        HttpUtils.halfAlpha(PayingDetailActivity.this, false);
                        Toast.makeText(PayingDetailActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        // Must come after the handler assignment above, because the callback posts its result to
        // mhandler.
        downData(accountUri);
    }


    /**
     * 加载网络数据方法
     * @param uri 网络资源路径
     */
    private void downData(String uri) {

        // A non-2xx response is reported as a failed request (message 22).
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mhandler.sendEmptyMessage(22);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    qrOrBarRscanJson(json);
                    mhandler.sendEmptyMessage(0);
                } else {
                    response.close();
                    mhandler.sendEmptyMessage(22);
                }
            }
        };

        DownJson.httpjson(uri, callback);
    }


    /**
     * 解析支付详情数据
     * @param json 后台数据
     */
    private void qrOrBarRscanJson(String json) {
        // Keys are read in order, so a missing key leaves that field and the later ones unchanged.
        // A parse error clears detailSuccess, so partial data is not shown.
        JSONObject jo = null;
        try {
            jo = new JSONObject(json);
            // Data must carry name, id as an int, paytype, address, money, paycode and createtime
            // for the detail to be shown.
            detailSuccess = jo.getBoolean("success");
            data = jo.getJSONObject("Data");
            shopName = data.getString("name");
            id = data.getInt("id");
            paytype = data.getString("paytype");
            address = data.getString("address");
            money = data.getString("money");
            paycode = data.getString("paycode");
            createtime = data.getString("createtime");
        } catch (JSONException e) {
            //解析失败时不显示
            detailSuccess = false;
        }

    }


    /*初始化界面*/
    private void init() {
        moneyTv = (TextView) findViewById(R.id.detail_money);
        addressTv = (TextView) findViewById(R.id.detail_address);
        paytypeTv = (TextView) findViewById(R.id.detail_paytype);
        paycodeTv = (TextView) findViewById(R.id.detail_paycode);
        createtimeTv = (TextView) findViewById(R.id.detail_createtime);
        //返回按钮
        detailReturn = (ImageView) findViewById(R.id.paying_detail_return);
        //成功图标
        successPic = (ImageView) findViewById(R.id.paying_detail_success_pic);
        detailReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        successPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The order id that Paying's scan poll received and passed on when it opened this screen.
        idAccount = getIntent().getStringExtra("idaccount");
        //sp连接
        SharedPreferences callspyes = getSharedPreferences("remembercallsp", MODE_PRIVATE);
        callYesSP = callspyes.getString("callsp", "");
        //获取sp中的token
        SharedPreferences tokensp = getSharedPreferences("tokensp", MODE_PRIVATE);
        tokenSP = tokensp.getString("token", "");
        //获取sp中的ismain
        SharedPreferences ismainsp = getSharedPreferences("rememberismainsp", MODE_PRIVATE);
        ismain = ismainsp.getString("ismain", "");

        //支付的地址
        accountUri = "https://www.payservice.example/index.php?g=App&m=App&a=GetPayOrderInfo&loginid=" + callYesSP + "&token=" + tokenSP + "&Ismian=" + ismain + "&id=" + idAccount;
        Log.d("lj", "handleMessage() returned: 在支付详情面的id" + idAccount);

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
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        //清除消息队列中所有的消息
        mhandler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

}
