/*
 * Shows the signed-in user's profile: the stored user name and avatar, links to account, messages,
 * settings, sharing and sign-out, and an avatar picker for main accounts. init reads cached login
 * data from SharedPreferences and calls checkUp. The okhttp3 callbacks parse JSON into fields,
 * then post code 0, 1 or 22 to mhandler, which applies the results on the main thread. Only code 1
 * with a valid token, or code 22, runs initData, which fetches the avatar and attaches click
 * listeners. Avatar changes go from gallery or camera to the system crop, then onActivityResult
 * uploads the bitmap as Base64 and saves it under path.
 */
package com.dalreto.mys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.dalreto.accounts.Accounts;
import com.dalreto.mycommunity.MainActivity;
import com.dalreto.mycommunity.R;
import com.dalreto.payings.LoginActivity;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.HttpUtils;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class My extends AppCompatActivity {

    private SimpleDraweeView myHeadPic;//头像选择
    private String tokenSP;
    private String callYesSP;
    private String infourl;//个人中心网址
    /**
     * Written by headPicJson on the network callback thread and read by mhandler case 0; together
     * with avatar it decides whether the downloaded avatar is shown and stored.
     */
    private boolean successHead;//success
    private String messageHead;//message
    private String avatar;//头像网址
    /**
     * Receives result codes from the network callbacks: 0 after avatar info is parsed, 1 after the
     * token check is parsed, and 22 when the token check failed at the network or HTTP level.
     */
    private Handler mhandler;
    /**
     * Shared by the avatar picker and the call dialog; each button dismisses whichever of the two
     * was created last.
     */
    private AlertDialog dialog;
    /**
     * Directory for the saved cropped avatar, computed once when the class loads; files in it are
     * named by the login id plus .jpg.
     */
    private static String path = Environment.getExternalStorageDirectory().getPath().concat("/myHead/");
    private Bitmap head;//头像Bitmap
    private Bitmap bt2;
    private Bitmap bt;
    private String passwdSwitchs;// 密码开关
    private String ismain;//是否是主号
    private String messageToken;
    /**
     * Set by checkUpJson and false by default, so a body that fails to parse on the first check
     * sends mhandler case 1 into the re-login branch, with a toast reading "null".
     */
    private boolean successToken;
    /**
     * Base64 text of the last uploaded avatar, built in upImage.
     */
    private String img;
    private String avaterUri;
    private String usernameSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化Fresco
        Fresco.initialize(this);

        setContentView(R.layout.activity_my);
        //设置沉浸式
        HttpUtils.setColor(this);

        //新建头像文件目录
        File file = new File(path);
        //判断文件目录是否存在
        if (!file.exists()) {
            //新建目录
            file.mkdir();
        }
        init();
    }

    private void init() {
        //获取token
        SharedPreferences getToken = getSharedPreferences("tokensp", MODE_PRIVATE);
        tokenSP = getToken.getString("token", "");
        //获取loginid
        SharedPreferences getCall = getSharedPreferences("remembercallsp", MODE_PRIVATE);
        callYesSP = getCall.getString("callsp", "");
        //获取密码开关
        SharedPreferences getSwitch = getSharedPreferences("passwdswitchs", MODE_PRIVATE);
        passwdSwitchs = getSwitch.getString("passwdswitch", "");
        //获取是否是主号
        SharedPreferences getIsmain = getSharedPreferences("rememberismainsp", MODE_PRIVATE);
        // ismain later decides in initData whether tapping the avatar opens the picker, and it is
        // also sent with the profile request.
        ismain = getIsmain.getString("ismain", "");
        //获取头像控件
        myHeadPic = (SimpleDraweeView) findViewById(R.id.my_head_pic);
        //获取用户名控件
        TextView myName = (TextView) findViewById(R.id.my_name_tv);
        //获取username
        SharedPreferences username = getSharedPreferences("usernamesp", MODE_PRIVATE);
        usernameSP = username.getString("username","");
        // Concatenating with an empty string turns the stored value into text; with no stored name
        // the label is empty.
        myName.setText(""+usernameSP);
        //设置占位图
        myHeadPic.setImageURI(Uri.parse("res:///" + R.drawable.my_head_default));
        //读取保存的头像网址
        SharedPreferences avaterkey = getSharedPreferences("avatarkey", MODE_PRIVATE);
        avaterUri = avaterkey.getString("keys", "");
        //Handler
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        //成功后显示代码
                        if (successHead && avatar != null && !"".equals(avatar)) {
                            //显示图片
                            Uri uri = Uri.parse(avatar);
                            myHeadPic.setImageURI(uri);
                            //保存头像网址
                            SharedPreferences avaterkey = getSharedPreferences("avatarkey", MODE_PRIVATE);
                            avaterkey.edit().putString("keys", avatar).apply();
                        }
                        break;

                    case 1:
                        if (successToken) {
                            initData();
                        }else {
                            //token失效重新登陆
                            Toast.makeText(My.this, messageToken + "", Toast.LENGTH_SHORT).show();
                            //清除保存的密码
                            SharedPreferences savePasswd = getSharedPreferences("rememberpasswdsp", MODE_PRIVATE);
                            // Only the remembered password is blanked; the token and login id stay
                            // in their own preferences.
                            savePasswd.edit().putString("passwdsp","").commit();
                            //跳到登陆界面
                            Intent intent = new Intent(My.this, LoginActivity.class);
                            // The extra "tag" is set to 2 for LoginActivity to read.
                            intent.putExtra("tag", 2);
                            startActivity(intent);
                            finish();
                        }
                        break;

                    case 22:
                        //网络失败时不能判断token，仍可使用本界面
                        Toast.makeText(My.this, "请检查网络！", Toast.LENGTH_SHORT).show();
                        // initData still runs with the stored token, so the page stays usable
                        // without a network; if the avatar request then fails, nothing is shown,
                        // since that onFailure is empty.
                        initData();
                        break;
                }
            }
        };
        //判断token是否有效
        checkUp();
    }

    private void initData() {
        // Must be set before downHeadPic, which reads this field instead of taking a parameter.
        infourl = "http://www.community-app.example/index.php?g=App&m=App&a=GetUserInfo&loginid=" + callYesSP + "&token=" + tokenSP + "&Ismian=" + ismain;
        //下载头像
        downHeadPic();
        // These listeners are attached only after the token check returns, so until then taps on
        // the avatar, back and message buttons do nothing.
        myHeadPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            //判断是否是主号，设置头像权限
                if (ismain.equals("yes")) {
                    //上传头像控件
                    upHeadPic();
                }
            }
        });
        //返回按钮
        ImageView myReturn = (ImageView) findViewById(R.id.my_return);
        //获取消息按钮
        ImageView myTopMessage = (ImageView) findViewById(R.id.my_top_message);
        //点击事件
        myReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                My.this.finish();
            }
        });
        //消息按钮点击
        myTopMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跳到消息界面
                startActivity(new Intent(My.this, com.dalreto.messages.Message.class));
            }
        });
    }

    private void checkUp() {
        //okhttps回调
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors post 22 rather than 1, so an offline user is not sent to the
                // login screen.
                mhandler.sendEmptyMessage(22);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    //解析token状态
                    checkUpJson(response.body().string());
                    mhandler.sendEmptyMessage(1);
                } else {
                    mhandler.sendEmptyMessage(22);
                }
            }
        };
        //http接口
        String infourl = "http://www.community-app.example/index.php?g=App&m=App&a=GetFMobileList&loginid=" + callYesSP + "&token=" + tokenSP;
        DownJson.httpjson(infourl, callback);
    }

    /**
     * On malformed JSON or a missing key the exception is printed and the fields keep their
     * previous values.
     */
    private void checkUpJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            successToken = jsonObject.getBoolean("success");
            messageToken = jsonObject.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //下载头像图片
    private void downHeadPic() {
        //okhttps回调
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx responses send no message, so case 0 never runs for them and the
                // placeholder remains.
                if (response.isSuccessful()) {
                    //解析头像
                    headPicJson(response.body().string());
                    mhandler.sendEmptyMessage(0);
                }
            }
        };
        //接口
        DownJson.httpjson(infourl, callback);
    }

    private void headPicJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            successHead = jsonObject.getBoolean("success");
            messageHead = jsonObject.getString("message");
            // success and message are assigned before Data is read, so a reply without Data still
            // updates them while avatar keeps its previous value.
            JSONObject data = jsonObject.getJSONObject("Data");
            avatar = data.getString("avatar");
        } catch (JSONException e) {
        }
    }

    //上传头像
    private void upHeadPic() {
        //初始化上传头像信息
        View dialogView = LayoutInflater.from(My.this).inflate(R.layout.dialog_change_head_pic, null);
        //选择相册
        RadioButton dicms = (RadioButton) dialogView.findViewById(R.id.change_head_dicm);
        dicms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //打开相册
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                //设置文件类型
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                //请求码1
                startActivityForResult(intent, 1);
                dialog.dismiss();
            }
        });
        //拍照
        RadioButton cameras = (RadioButton) dialogView.findViewById(R.id.change_head_camera);
        //点击事件
        cameras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                //存储照片文件
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), callYesSP + ".jpg")));
                startActivityForResult(intent, 2);
                dialog.dismiss();
            }
        });
        //取消按钮
        RadioButton cancers = (RadioButton) dialogView.findViewById(R.id.change_head_cancer);
        //点击事件
        cancers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        //弹出上传头像dialog
        dialog = new AlertDialog.Builder(My.this).setView(dialogView).create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Codes 1 and 2 both lead to cropPhoto, whose result comes back as code 3; only code 3
        // changes the avatar.
        switch (requestCode) {
            // 如果是直接从相册获取
            case 1:
                if (resultCode == RESULT_OK) {
                    Uri originalUri = data.getData();// 获得图片的uri
                    cropPhoto(originalUri);
                }
                break;
            // 如果是调用相机拍照时
            case 2:
                if (resultCode == RESULT_OK) {
                    // Rebuilds the same file given as EXTRA_OUTPUT in upHeadPic.
                    File temp = new File(Environment.getExternalStorageDirectory() + "/" + (callYesSP + ".jpg"));
                    cropPhoto(Uri.fromFile(temp));// 对图片进行裁剪处理
                }
                break;
            case 3:
                //清除磁盘和内存
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                // Clearing Fresco's caches makes the reused file URI below load the new image
                // rather than a cached old one; this case does not check resultCode, so the null
                // checks that follow decide whether there is an image.
                imagePipeline.clearCaches();
                if (data != null && data.getExtras() != null) {
                    Bundle extras = data.getExtras();
                    head = extras.getParcelable("data");// 获取剪裁后的图片
                    if (head != null) {
                        // The upload starts first, then the bitmap is written under path, so the
                        // file URI set next points to the new image.
                        upImage(head);
                        setPicToView(head);// 保存在SD卡中
                        Uri uri = Uri.parse("file:///" + path + callYesSP + ".jpg");
                        myHeadPic.setImageURI(uri);
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void upImage(Bitmap img) {
        //将Bitmap转成字节流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Re-encoded as JPEG at quality 80, lower than the quality 100 used for the local copy in
        // setPicToView.
        img.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] bytes = baos.toByteArray();
        //转成字符串
        this.img = Base64.encodeToString(bytes, Base64.DEFAULT).trim();

        //提交服务器修改数据
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        try {
            //添加参数
            params.add("loginid", callYesSP);
            params.add("token", tokenSP);
            //图片数据需加data:image/jpg;base64,前缀
            params.add("images", "data:image/jpg;base64," + this.img);
            //开始请求
            client.post("http://www.community-app.example/index.php?g=App&m=App&a=UpdateAvatar", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    //解析http状态
                    try {
                        boolean success = response.getBoolean("success");
                        String message = response.getString("message");
                        Log.d("lj", "onSuccess() returned: li" + success + message);
                    } catch (JSONException e) {
                        Log.d("lj", "onSuccess() returned: jie失败");
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //拨打电话dialog
    private void dialogCall() {
        //初始化拨打电话dialog
        View dialogView = LayoutInflater.from(My.this).inflate(R.layout.dialog_init_call, null);
        //取消按钮
        RadioButton noCall = (RadioButton) dialogView.findViewById(R.id.no_call);
        //拨打按钮
        RadioButton yesCall = (RadioButton) dialogView.findViewById(R.id.yes_call);
        //拨打电话号码框
        TextView etCallPhone = (TextView) dialogView.findViewById(R.id.dialog_call);
        //取消按钮点击
        noCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        //拨打按钮点击
        yesCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        //弹出拨打电话dialog
        dialog = new AlertDialog.Builder(My.this).setView(dialogView).create();
        dialog.show();
    }

    //调用系统图片裁剪功能
    public void cropPhoto(Uri uri) {
        //打开系统裁剪图片的intent
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        //返回裁剪后的数据
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    // 调用系统裁剪功能之后保存图片到本地路径中
    private void setPicToView(Bitmap mBitmap) {
        //判断SD卡是否存在
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //得到对应目录
            File emptyDir = new File(path);
            emptyDir.mkdirs();
            FileOutputStream b = null;
            //头像文件名=账号+.jpg
            String fileName = path + callYesSP + ".jpg";
            try {
                b = new FileOutputStream(fileName);
                // compress writes straight into the file stream; flush and close run in finally,
                // even when compress throws.
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (b != null) {
                    try {
                        b.flush();
                        b.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //按钮点击事件
    public void myClick(View view) {
        // Dispatches on the id of the tapped view; ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.my_account:
                //跳到账户界面
                startActivity(new Intent(this, Accounts.class));
                break;
            case R.id.my_message:
                //跳到消息界面
                startActivity(new Intent(this, com.dalreto.messages.Message.class));
                break;
            case R.id.setting_opinion:
                Log.d("lj", "myClick() returned: setting_opinion");
                //打开客服聊天
                Intent intent = LoginActivity.mIMKit.getChattingActivityIntent("社区化" ,"YOUR_IM_APP_KEY");
                startActivity(intent);


                break;
            case R.id.setting_call:
                //调用拨打电话dialog
                dialogCall();
                break;
            case R.id.my_share:
                //分享
                share();
                break;
            case R.id.my_setting:
                //跳到个人信息界面
                startActivity(new Intent(My.this, SetPersonInfoActivity.class));
                break;
            case R.id.my_sign_out:
                //退出登陆
                signOut();
                //退出后跳到主界面
                startActivity(new Intent(My.this, MainActivity.class));
                finish();
                break;
        }
    }

    private void share() {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
        oks.setTitle(getString(com.recker.flybanner.R.string.app_name));
        //titleUrl是标题的网络链接，仅在人人网和QQ空间使用
        oks.setTitleUrl(getString(R.string.shareurl));
        // text是分享文本，所有平台都需要这个字段
        oks.setText(getString(R.string.share));
        //url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl(getString(R.string.shareurl));
        // comment是我对这条分享的评论，仅在人人网和QQ空间使用
        oks.setComment("我是测试评论文本");
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(getString(com.recker.flybanner.R.string.app_name));
        oks.setImageUrl("http://www.community-app.example/Public/Images/desktop.png");
        // 启动分享GUI
        oks.show(this);
    }

    //退出恢复初始状态
    private void signOut() {
        //清除保存用户名和密码
        SharedPreferences savePasswd = getSharedPreferences("rememberpasswdsp", MODE_PRIVATE);
        // clear removes every key in rememberpasswdsp, not only the password.
        savePasswd.edit().clear().apply();
        //清空数据
        HttpUtils.savePasswaCall(this, "", "", "", "", "");

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        // Drops any 0, 1 or 22 messages still queued, so results waiting at pause time are never
        // applied; messages posted after this call are still delivered.
        mhandler.removeCallbacksAndMessages(null);
        super.onPause();
        MobclickAgent.onPause(this);
        //清除磁盘和内存
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // Fresco's memory and disk caches are cleared on every pause, so images are loaded again
        // when the page returns.
        imagePipeline.clearCaches();
    }
}
