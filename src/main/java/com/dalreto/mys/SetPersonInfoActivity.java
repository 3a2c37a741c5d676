/*
 * Shows the signed-in user's profile and lets a main account edit its username, phone and
 * password. onCreate reads the login id, token and main-account flag from shared preferences in
 * init, builds the GetUserInfo URL from them and starts the download. The OkHttp callback parses
 * the reply into fields on its own thread and posts a code to mhandler, which updates the views on
 * the main thread. The codes are 0 for a loaded profile, 1 for a saved username and 22 for any
 * network, HTTP or parse failure. A username edited in the dialog stays on screen only until the
 * save button sends it with UpdateUserInfo.
 */
package com.dalreto.mys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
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

public class SetPersonInfoActivity extends AppCompatActivity {

    /**
     * Created in onCreate on the main thread, so its messages run there; it is the only path by
     * which the network callbacks reach the views.
     */
    private Handler mhandler;
    private ProgressBar progressBars;

    private TextView personRealName;

    private RadioButton personUserName, personCallName;

    /**
     * Login data read once in init, plus profile values written by personInfoJson on the callback
     * thread and read by the handler; infourl holds whichever request URL was built last.
     */
    private String tokenSP, callYesSP, avatar, username, realname, mobile, ismain, infourl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so that any Fresco views in the layout can be inflated.
        Fresco.initialize(this);

        setContentView(R.layout.activity_set_person_info);

        HttpUtils.setColor(this);
        progressBars = (ProgressBar) findViewById(R.id.progressbar);
        // The spinner and halfAlpha(true) mark the load; handler cases 0 and 22 undo both, while
        // case 1 leaves them alone.
        progressBars.setVisibility(View.VISIBLE);
        HttpUtils.halfAlpha(this, true);

        // Must run before the URL is built, because callYesSP, tokenSP and ismain are only set in
        // init; without it they would be null and appear as "null" in the query.
        init();
        // Values are appended without encoding: with login id 123, token abc and flag yes the
        // query ends loginid=123&token=abc&Ismian=yes.
        infourl = "http://www.community-app.example/index.php?g=App&m=App&a=GetUserInfo&loginid=" + callYesSP + "&token=" + tokenSP + "&Ismian=" + ismain;

        // Assigned before downPersonInfo runs, so the callback never finds mhandler null.
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        progressBars.setVisibility(View.GONE);
                        HttpUtils.halfAlpha(SetPersonInfoActivity.this, false);
                        personUserName.setText(username);
                        personCallName.setText(mobile);
                        // The real name replaces the layout's text only when it is non-empty.
                        if (realname != null &!"".equals(realname)){
                            personRealName.setText(realname);
                        }
                        if (avatar != null &!"".equals(avatar)){

                        }
                        break;
                    case 1:
                        Toast.makeText(SetPersonInfoActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
                        break;
                    case 22:
                        progressBars.setVisibility(View.GONE);
                        HttpUtils.halfAlpha(SetPersonInfoActivity.this, false);
                        Toast.makeText(SetPersonInfoActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        downPersonInfo();
    }


    private void init() {
        ImageView presonReturn = (ImageView) findViewById(R.id.person_info_return);
        personUserName = (RadioButton) findViewById(R.id.person_username);
        personRealName = (TextView) findViewById(R.id.person_realname);
        personCallName = (RadioButton) findViewById(R.id.person_call);
        // Each missing preference reads as an empty string, so an absent ismain fails the "yes"
        // check and disables every edit action.
        SharedPreferences tokensp = getSharedPreferences("tokensp", MODE_PRIVATE);
        tokenSP = tokensp.getString("token", "");
        SharedPreferences rememberCallSp = getSharedPreferences("remembercallsp", MODE_PRIVATE);
        callYesSP = rememberCallSp.getString("callsp", "");
        SharedPreferences rememberismain = getSharedPreferences("rememberismainsp", MODE_PRIVATE);
        ismain = rememberismain.getString("ismain","");

        presonReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //  网络业务
    private void downPersonInfo() {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection errors and timeouts arrive here and show the network toast.
                mhandler.sendEmptyMessage(22);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read in full into one string, and it can be read only once.
                    String result = response.body().string();
                    personInfoJson(result);
                    //解析失败时mobile仍为null
                    mhandler.sendEmptyMessage(mobile != null ? 0 : 22);
                } else {
                    mhandler.sendEmptyMessage(22);
                }
            }
        };
        DownJson.httpjson(infourl, callback);
    }

    //  解析
    private void personInfoJson(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // getString throws JSONException when Data or a key is missing. Values assigned before
            // the failing key keep their new text: with no mobile key, avatar, username and
            // realname are set while mobile stays as it was.
            JSONObject Data = jsonObject.getJSONObject("Data");
            avatar = Data.getString("avatar");
            username = Data.getString("username");
            realname = Data.getString("realname");
            mobile = Data.getString("mobile");
        } catch (JSONException e) {
        }
    }

    //  点击事件
    public void personInfoClick(View view) {
        // Called with the clicked view, whose id selects the action. The three edit actions
        // require ismain to be "yes"; the save branch has no such check.
        switch (view.getId()) {
            //  修改用户名
            case R.id.person_username:
                if (ismain.equals("yes")) {
                    changeUserName();
                }
                break;
            //  修改手机号
            case R.id.person_call:
                if (ismain.equals("yes")) {
                    Intent intent = new Intent(SetPersonInfoActivity.this, ChengeCallActivity.class);
                    // Passes the phone text currently shown as the "call" extra.
                    intent.putExtra("call", personCallName.getText());
                    startActivity(intent);
                }
                break;
            //  修改密码
            case R.id.person_change_passwd:
                if (ismain.equals("yes")) {
                    Intent intent = new Intent(SetPersonInfoActivity.this, ChengePasswdActivity.class);
                    startActivity(intent);
                }
                break;
            //  保存
            case R.id.person_save:
                // Only the username is sent, taken from the on-screen button that the dialog
                // updated. Uri.encode percent-escapes it, so "a b" becomes "a%20b". infourl is
                // overwritten here and no longer holds the GetUserInfo URL.
                infourl = "http://www.community-app.example/index.php?g=App&m=App&a=UpdateUserInfo&loginid=" + callYesSP + "&token=" + tokenSP + "&fieldtype=username&fieldval=" + Uri.encode(personUserName.getText().toString());
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mhandler.sendEmptyMessage(22);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // Any 2xx status counts as saved; the body is not read.
                            mhandler.sendEmptyMessage(1);
                        } else {
                            mhandler.sendEmptyMessage(22);
                        }
                    }
                };
                DownJson.httpjson(infourl, callback);
                break;
        }
    }

    /**
     * Kept as a field so the save listener can dismiss it; it is assigned below before the
     * listener can fire.
     */
    private AlertDialog dialog;

    //  修改用户名弹框
    private void changeUserName() {
        View alertDialog = LayoutInflater.from(SetPersonInfoActivity.this).inflate(R.layout.dialog_change_username, null);
        RadioButton save = (RadioButton) alertDialog.findViewById(R.id.change_username_determine);
        final EditText dialogUserName = (EditText) alertDialog.findViewById(R.id.dialog_username);
        // Prefills the editor with the name currently shown.
        dialogUserName.setText(personUserName.getText());

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String getDialogUsername = dialogUserName.getText().toString();
                // Changes only the on-screen name; the server keeps the old one until the save
                // button is pressed.
                personUserName.setText(getDialogUsername);
                dialog.dismiss();
            }
        });

        dialog = new AlertDialog.Builder(SetPersonInfoActivity.this)
                .setView(alertDialog)
                .create();
        dialog.show();
    }

    //  统计
    @Override
    public void onResume() {
        super.onResume();
        // Starts the Umeng analytics session, which onPause closes.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        // Drops every queued handler message, so a reply posted but not yet handled is discarded;
        // messages sent after this point are still delivered.
        mhandler.removeCallbacksAndMessages(null);
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
