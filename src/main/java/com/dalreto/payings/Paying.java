/*
 * Shows a payment code as a QR image, a barcode and grouped digits, polls the server about once a
 * second until the code is scanned, then opens the order detail. onResume clears code and
 * idAccount and starts judge() and downQaForBar(paytype); their OkHttp callbacks write shared
 * fields and hand off to mhandler by message number. Message 0 draws the code, 22 reports a
 * network failure, 1 and 3 form the scan loop and 2 refetches. The change dialog sets paytype 2 to
 * 5 and stores its radio index under quotatag so it reopens on that choice. onPause empties the
 * handler queue.
 */
package com.dalreto.payings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.utils.CreateBarcode;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Paying extends AppCompatActivity {

    /**
     * Quota type sent as paytype: 2 at creation, or 3, 4 or 5 from the change dialog. The field
     * outlives onResume, so a resumed screen refetches the last chosen quota.
     */
    private int paytype = 2;
    private RadioButton changePaying;
    private TextView payTypeTV;
    private TextView payingBarTV;
    private ImageView payingBarCodeIV;
    private ImageView payingQRCodeIV;
    /**
     * Current payment code from GetPayCode, drawn by message 0 and sent by judge() as the code to
     * check; case 0 splits it into groups, so there it must hold at least 9 characters.
     */
    private String code;
    private boolean success;
    private String message;
    private String callYesSP;
    private String tokenSP;
    /**
     * Scan result from the last ScanPayCode reply; it is never reset, so a reply without success
     * keeps the previous value.
     */
    private boolean successScan;
    private String messageScan;
    /**
     * Order id from the last ScanPayCode reply; message 1 opens the detail only while this is
     * non-empty, and both onResume and case 1 reset it to "".
     */
    private String idAccount;
    /**
     * Overwritten by each judge() and downQaForBar() call, so it holds whichever request URL was
     * built last.
     */
    private String QRFORBARURL;
    /**
     * Created in onCreate after init(); every network callback reports only through this handler,
     * so views are touched only in handleMessage.
     */
    private Handler mhandler;
    private String ismain;
    private RadioGroup radioGroup;
    private RadioButton buy;
    private RadioButton radioButton;
    private List<RadioButton> radioButtons;
    private ImageView payingReturn;
    private AlertDialog dialog;
    private String quotaMsg;
    /**
     * A value of 1 makes message 0 toast quotaMsg before drawing; the code is drawn either way.
     */
    private int errorcode;
    /**
     * Quota names from the GetPayCode Data object, used only to label the two chronic options in
     * the change dialog.
     */
    private String chronic1_disease;
    private String chronic2_disease;
    /**
     * Only the fallback for getInt when quotatag is missing; init() always writes quotatag first.
     */
    private int values = 0;//dialog默认选中的选项

    //自定义页面进度条
    private ProgressBar progressBars;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paying);
        HttpUtils.setColor(this);
        Log.d("lj", "onCreate() returned: -------------onCreate");
        progressBars = (ProgressBar) findViewById(R.id.progressbar);
        progressBars.setVisibility(View.VISIBLE);
        HttpUtils.halfAlpha(this, true);
        init();

        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:/*二维码的生成*/
                        // success is false when the server rejects the login, or when parsing
                        // stops before the success key (qrForBarJson clears it first).
                        if (success) {//判断返回参数成功了才执行下面的代码
                            if (errorcode == 1) {
                                Toast.makeText(Paying.this, "" + quotaMsg, Toast.LENGTH_SHORT).show();
                            }
                            // 400 by 400 pixels, one matrix cell per pixel.
                            Bitmap bitmap = createQRBitmap(code, 400, 400);
                            payingQRCodeIV.setImageBitmap(bitmap);
                            //生成条形码
                            payingBarCodeIV.setImageBitmap(CreateBarcode.creatBarcode(getApplicationContext(), code, 800, 400, false));
                            //生成文本
                            String str = code.substring(0, 3) + "\t\t\t\t" + code.substring(3, 6) + "\t\t\t\t" + code.substring(6, 9) + "\t\t\t\t" + code.substring(9, code.length());
                            payingBarTV.setText(str);
                            // Posts message 0 again after 60 seconds, so this branch repeats once
                            // a minute until the queue is cleared in onPause.
                            mhandler.sendEmptyMessageDelayed(0, 60 * 1000);
                            progressBars.setVisibility(View.GONE);
                            HttpUtils.halfAlpha(Paying.this, false);

                        } else {
                            Toast.makeText(Paying.this, "您已在其他地方登录，请重新登录！", Toast.LENGTH_SHORT).show();
                            //清除sp中缓存的密码，让其重新输入密码登录
                            SharedPreferences sp = getSharedPreferences("rememberpasswdsp", MODE_PRIVATE);
                            sp.edit().putString("passwdsp", "").commit();
                            Intent intent = new Intent(Paying.this, LoginActivity.class);
                            intent.putExtra("tag", 1);
                            startActivity(intent);
                            finish();
                        }
                        break;
                    case 22:
                        progressBars.setVisibility(View.GONE);
                        HttpUtils.halfAlpha(Paying.this, false);
                        Toast.makeText(Paying.this, "请检查网络！", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:/*扫码的提示*/
                        // Both conditions must hold; otherwise the poll continues through message
                        // 3 one second later.
                        if (successScan && !"".equals(idAccount)) {
                            stop();
                            Intent intent = new Intent(Paying.this, PayingDetailActivity.class);
                            intent.putExtra("idaccount", idAccount);
                            Log.d("lj", "handleMessage() returned: 在扫码页面的id" + idAccount);
                            startActivity(intent);
                            // Cleared so this order is not opened twice; onResume clears both
                            // again before the next poll starts.
                            idAccount = "";
                            code = "";
                        } else {
                            mhandler.sendEmptyMessageDelayed(3, 1000);
                        }
                        break;
                    case 2://切换账户，请求数据

                        // Refetches a code for the quota currently held in paytype.
                        downQaForBar(paytype);
                        break;
                    case 3://扫码
                        // Each poll re-enters judge(), which builds a fresh request with the code
                        // as it stands now.
                        judge();
                        break;
                }
            }
        };
    }

    /*
     * 将停止标志置为false
     */
    public void stop() {
        Log.d("lj", "onCreate() returned: -------------stop");
        isStop = false;
    }

    /*停止标志*/
    public boolean isStop = true;

    /*查询当前付款码是否已被扫码*/
    private void judge() {
        // Asks the server whether the current code has been scanned. Case 1 handles the parsed
        // result and either opens the detail or schedules the next poll. A failed or non-2xx
        // request schedules the next poll through case 3.
        Log.d("lj", "onCreate() returned: -------------judge");
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mhandler.sendEmptyMessageDelayed(3, 1000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();

                    // Parsing finishes before message 1 is posted, so case 1 reads this reply's
                    // values.
                    qrOrBarRscanJson(json);
                    mhandler.sendEmptyMessage(1);
                } else {
                    response.close();
                    mhandler.sendEmptyMessageDelayed(3, 1000);
                }
            }
        };
        // Built at call time, so a newer code written by qrForBarJson is used from the next poll
        // on; the first poll after onResume sends an empty code.
        String url2 = "https://www.payservice.example/index.php?g=App&m=App&a=ScanPayCode&loginid=" + callYesSP + "&token=" + tokenSP + "&Ismian=" + ismain + "&code=" + code;
        QRFORBARURL = url2;
        Log.d("jl", "judge() returned: ----QRFORBARURL");
        DownJson.httpjson(url2, callback);
    }


    /**
     * 解析扫码查询结果
     *
     * @param json 后台数据
     */

    private void qrOrBarRscanJson(String json) {
        Log.d("ljrq", "qrOrBarRscanJson() returned: " + json);
        JSONObject jo = null;
        try {
            jo = new JSONObject(json);
            // Fields are set in order; a missing Data object or id leaves idAccount as it was, and
            // case 1 then keeps polling while it stays empty.
            successScan = jo.getBoolean("success");
            messageScan = jo.getString("message");
            JSONObject data = jo.getJSONObject("Data");
            String id = data.getString("id");
            idAccount = id;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*请求数据方法*/
    private void downQaForBar(int paytype) {
        // Fetches a payment code for the given paytype. Message 0 draws it and message 22 reports
        // a failed request or a non-2xx response.
        Log.d("lj", "onCreate() returned: -------------downQaForBar");
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mhandler.sendEmptyMessage(22);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    // The fields are written here on the callback thread, before message 0 makes
                    // the handler read them.
                    qrForBarJson(json);
                    //发送消息请求结束，通知主线程更新UI
                    mhandler.sendEmptyMessage(0);
                } else {
                    response.close();
                    mhandler.sendEmptyMessage(22);
                }
            }
        };

        // Login id, token and Ismian come from preferences read in init(); missing preferences
        // give empty values in the query.
        QRFORBARURL = "https://www.payservice.example/index.php?g=App&m=App&a=GetPayCode&loginid=" + callYesSP + "&token=" + tokenSP + "&paytype=" + paytype + "&Ismian=" + ismain;
        DownJson.httpjson(QRFORBARURL, callback);
    }

    /**
     * 解析付款码数据
     *
     * @param json 后台数据
     */

    private void qrForBarJson(String json) {
        // Keys are read in order, so a missing key leaves that field and every later one unchanged
        // from the previous response, except success, which is cleared first.
        success = false;
        try {

            JSONObject jo = new JSONObject(json);
            code = jo.getString("code");
            success = jo.getBoolean("success");
            errorcode = jo.getInt("errorcode");
            quotaMsg = jo.getString("message");
            JSONObject data = jo.getJSONObject("Data");
            chronic1_disease = data.getString("chronic1_disease");
            chronic2_disease = data.getString("chronic2_disease");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * 初始化控件
     */
    private void init() {
        Log.d("lj", "onCreate() returned: -------------init");
        changePaying = (RadioButton) findViewById(R.id.paying_change);
        payingReturn = (ImageView) findViewById(R.id.paying_return);
        payTypeTV = (TextView) findViewById(R.id.paying_pay_type_tv);
        String strone = "购药额度";
        String str = "使用" + strone + "，";
        payTypeTV.setText(str);
        payingBarTV = (TextView) findViewById(R.id.paying_bar_tv);
        payingBarCodeIV = (ImageView) findViewById(R.id.paying_bar_code_iv);
        payingQRCodeIV = (ImageView) findViewById(R.id.paying_qr_code_iv);
        // Icon that the change dialog swaps to match the chosen quota.
        payLog = (ImageView) findViewById(R.id.pay_log);

        //获取sp中的token
        SharedPreferences tokensp = getSharedPreferences("tokensp", MODE_PRIVATE);
        // Each preference defaults to "" when never stored, and the value is sent as is in every
        // request.
        tokenSP = tokensp.getString("token", "");
        //获取sp中remember的callnum
        SharedPreferences sharedPreferences = getSharedPreferences("remembercallsp", MODE_PRIVATE);
        callYesSP = sharedPreferences.getString("callsp", "");

        SharedPreferences ismainsp = getSharedPreferences("rememberismainsp", MODE_PRIVATE);
        ismain = ismainsp.getString("ismain", "");

        //重置sp中的额度选项标志
        SharedPreferences tagsp = getSharedPreferences("payingtag", MODE_PRIVATE);
        // Resetting to 0 matches paytype's starting value 2, so the dialog's first check mark
        // agrees with the quota being fetched.
        tagsp.edit().putInt("quotatag", 0).commit();


        /*点击事件*/
        payingReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /*
    * 使用说明的点击事件
    * 1.intent到使用说明的界面
    * 2.界面停止
    *
    * */
    public void useExplain(View view) {
        // Opening the explanation pauses this screen, and onPause then clears the scan poll and
        // the minute redraw.
        Intent intent = new Intent(Paying.this, UseExplainActivity.class);
        startActivity(intent);
        //调用停止接口
        stop();
    }

    private ImageView payLog;
    /*切换账户点击事件*/

    public void payingChange(View v) {
        // A new dialog view and new listeners are built on every tap, so the labels always show
        // the latest quota names.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
        final RadioButton chronic1 = (RadioButton) view.findViewById(R.id.dialog_chronic1);
        final RadioButton chronic2 = (RadioButton) view.findViewById(R.id.dialog_chronic2);
        // The default label is replaced only when a disease name came back.
        if (!"".equals(chronic1_disease)) {
            chronic1.setText("慢性病1额度（" + chronic1_disease + ")");
        }
        if (!"".equals(chronic2_disease)) {
            chronic2.setText("慢性病2额度（" + chronic2_disease + ")");
        }
        buy = (RadioButton) view.findViewById(R.id.dialog_buy);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String str = "使用" + buy.getText() + "，";
                payTypeTV.setText(str);
                // Each option sets paytype, refetches the code, stores its radio index under
                // quotatag, closes the dialog and swaps the icon: buy is 2 and index 0, chronic1 3
                // and 1, chronic2 4 and 2, serious 5 and 3.
                paytype = 2;
                downQaForBar(paytype);
                //改变sp中的按钮标志。
                SharedPreferences tagsp = getSharedPreferences("payingtag", MODE_PRIVATE);
                tagsp.edit().putInt("quotatag", 0).commit();
                dialog.dismiss();
                changePaying.setClickable(true);
                payLog.setImageResource(R.drawable.zh_1);

            }
        });

        /*慢性病1*/
        chronic1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str;
                if (!"".equals(chronic1_disease)) {
                    str = "使用慢1（" + chronic1_disease + ")额度，";
                    payTypeTV.setText(str);
                } else {
                    str = "使用" + chronic1.getText() + "，";
                    payTypeTV.setText(str);
                }
                paytype = 3;
                downQaForBar(paytype);
                //改变sp中的按钮标志。
                SharedPreferences tagsp = getSharedPreferences("payingtag", MODE_PRIVATE);
                tagsp.edit().putInt("quotatag", 1).commit();
                dialog.dismiss();
                changePaying.setClickable(true);
                payLog.setImageResource(R.drawable.illness);

            }
        });

        /*慢性病2*/
        chronic2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str;
                if (!"".equals(chronic2_disease)) {
                    str = "使用慢2（" + chronic2_disease + ")额度，";
                    payTypeTV.setText(str);
                } else {
                    str = "使用" + chronic2.getText() + "，";
                    payTypeTV.setText(str);
                }
                paytype = 4;
                downQaForBar(paytype);
                //改变sp中的按钮标志。
                SharedPreferences tagsp = getSharedPreferences("payingtag", MODE_PRIVATE);
                tagsp.edit().putInt("quotatag", 2).commit();
                dialog.dismiss();
                changePaying.setClickable(true);
                payLog.setImageResource(R.drawable.door);
            }
        });

        final RadioButton ser = (RadioButton) view.findViewById(R.id.dialog_serious);
        ser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String str = "使用" + ser.getText() + "，";
                payTypeTV.setText(str);
                paytype = 5;
                downQaForBar(paytype);
                //改变sp中的按钮标志。
                SharedPreferences tagsp = getSharedPreferences("payingtag", MODE_PRIVATE);
                tagsp.edit().putInt("quotatag", 3).commit();
                dialog.dismiss();
                changePaying.setClickable(true);
                payLog.setImageResource(R.drawable.zh_3);
            }
        });

        //查询sp中的按钮值
        SharedPreferences tagsp = getSharedPreferences("payingtag", MODE_PRIVATE);
        // Reads the index saved by the last option tapped, or 0 after init().
        int anInt = tagsp.getInt("quotatag", values);
        radioGroup = (RadioGroup) view.findViewById(R.id.dialog_radiogroup);
        radioButtons = new ArrayList<>();
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioButton = (RadioButton) radioGroup.getChildAt(i);
            radioButtons.add(radioButton);
        }

        // quotatag is used as a child index, so the group's children must be in the order the
        // listeners store: buy, chronic1, chronic2, serious.
        radioButtons.get(anInt).setChecked(true);
        // Kept in the field because each option's listener dismisses it through that field.
        dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();

    }


    /**
     * 生成二维码操作
     *
     * @param str    生成二维码字符串
     * @param width  宽
     * @param height 高
     * @return 生成的二维码Bitmap
     */
    private Bitmap createQRBitmap(String str, int width, int height) {
        Log.d("lj", "onCreate() returned: -------------createQRBitmap");
        Bitmap bitmap = null;
        QRCodeWriter writer = new QRCodeWriter();
        try {
            Map<EncodeHintType, String> hs = new HashMap<EncodeHintType, String>();
            //字符转码格式设置
            hs.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // The UTF-8 hint sets how the string is turned into bytes before encoding.
            BitMatrix encode = writer.encode(str, BarcodeFormat.QR_CODE, width, height, hs);
            // Pixels are row-major: for width 400, column j=5 of row i=2 lands at 2*400+5 = 805.
            int[] pixles = new int[width * height];

            for (int i = 0; i < height; i++) {
                // The matrix is read as get(x, y): column j, row i.
                for (int j = 0; j < width; j++) {

                    boolean b = encode.get(j, i);
                    if (b) {
                        // RGB_565 keeps no alpha, so 0x00000000 comes out black and 0xffffffff
                        // white.
                        pixles[i * width + j] = 0x00000000;
                    } else {
                        pixles[i * width + j] = 0xffffffff;
                    }
                }
            }
            bitmap = Bitmap.createBitmap(pixles, 0, width, width, height, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Null when encoding throws; setImageBitmap(null) then leaves the QR view empty.
        return bitmap;
    }

    @Override
    public void onResume() {
        Log.d("lj", "onCreate() returned: -------------onResume");
        super.onResume();
        MobclickAgent.onResume(this);
        // Cleared first so an order id or code from before the pause cannot open the detail
        // screen.
        idAccount = "";
        code = "";
        judge();
        // Both requests start together; the poll and the code fetch answer independently through
        // the handler.
        downQaForBar(paytype);
    }


    @Override
    public void onPause() {
        Log.d("lj", "onCreate() returned: -------------onPause");

        stop();
        //清除消息队列中所有的消息
        mhandler.removeCallbacksAndMessages(null);
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        Log.d("lj", "onCreate() returned: -------------onStop");
        stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("lj", "onCreate() returned: -------------onDestroy");
        stop();

        super.onDestroy();
    }

}
