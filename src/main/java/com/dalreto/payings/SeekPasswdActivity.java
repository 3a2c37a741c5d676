/*
 * Runs the password recovery screen: tapping the code button requests an SMS verification code for
 * the typed phone number, and the next button sends the typed code with the server-issued code for
 * checking. Network callbacks store parsed fields and post messages to mhandler, which drives the
 * resend countdown (3), reports request errors (22) and, when the check succeeds (4), opens
 * SettingPasswdActivity with tagpasswd set to "tag". No server check of the ID or phone precedes
 * the code request.
 */
package com.dalreto.payings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.HttpUtils;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SeekPasswdActivity extends AppCompatActivity {
	private PercentRelativeLayout layoutSeekPD;
	private ImageView seekPasswdReturn;
	private EditText seekPasswdIDEt;
	private String seekPasswdIDCard;
	private EditText seekPasswdCallEt;
	private String seekPasswdCallNumble;
	private EditText seekPasswdCodeEt;
	private RadioButton seekPasswdGetCode;
	private Button seekPasswdNext;
	private String seekPasswdCodeGetTv;
	int count = 60;
	private String session_id;
	private String sendcodemessage;
	/**
	 * Instance field set only by getCodeJson and never cleared, so next() reuses the last issued
	 * code until a new one arrives; 0 before any reply.
	 */
	private int code;
	private boolean successCode;
	private Handler mhandler;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seek_passwd);
		HttpUtils.setColor(this);
		init();
		// Bound to the thread running onCreate, so the views are only changed from handleMessage.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
						// Starting from 60, the ticks show 59 down to 0, one second apart, and the
						// 0 tick restores the button and resets count.
						count--;
						seekPasswdGetCode.setText(count + "秒后重发");
						seekPasswdGetCode
								.setBackgroundResource(R.drawable.radiobutton_gray);
					if (count > 0) {
						mhandler.sendEmptyMessageDelayed(3, 1000);
					} else {
						seekPasswdGetCode.setClickable(true);
						count = 60;
						seekPasswdGetCode
								.setBackgroundResource(R.drawable.radiobutton_green);
						seekPasswdGetCode.setText(R.string.getcallcode);
						// This listener requires both the stored ID and phone to be non-empty,
						// stricter than the first listener; getCode itself re-reads the phone
						// field.
						seekPasswdGetCode.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (seekPasswdIDCard != null
										&& !"".equals(seekPasswdIDCard)
										&& seekPasswdCallNumble != null
										&& !"".equals(seekPasswdCallNumble)) {
									getCode();
								} else {
									Toast.makeText(
											SeekPasswdActivity.this,
											"身份证或者手机号为空或者已经注册"
													+ seekPasswdIDCard
													+ seekPasswdCallNumble,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
					seekPasswdGetCode.setChecked(false);
					break;
				case 4:
					if (successCode) {
						Intent intent = new Intent(SeekPasswdActivity.this,
								SettingPasswdActivity.class);
						intent.putExtra("idcard", seekPasswdIDCard);
						intent.putExtra("call", seekPasswdCallNumble);
						// This flow passes "tag" where registration passes an empty string, and
						// this screen is not finished after starting the next one.
						intent.putExtra("tagpasswd", "tag");
						startActivity(intent);
					} else {
						Toast.makeText(SeekPasswdActivity.this, "验证码输入错误",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 22:
					// Re-enables the code button after a failed or unsuccessful code request.
					seekPasswdGetCode.setClickable(true);
					Toast.makeText(SeekPasswdActivity.this, "请检查网络！",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}

	private void init() {
		layoutSeekPD = (PercentRelativeLayout) findViewById(R.id.traceroute_rootview_seekpasswd);
		layoutSeekPD.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HttpUtils.other(v, SeekPasswdActivity.this);
			}
		});
		seekPasswdReturn = (ImageView) findViewById(R.id.seek_passwd_return);
		seekPasswdIDEt = (EditText) findViewById(R.id.seek_passwd_id_numble_edit);
		seekPasswdCallEt = (EditText) findViewById(R.id.seek_passwd_call_edit);
		seekPasswdCodeEt = (EditText) findViewById(R.id.seek_passwd_code_edit);
		seekPasswdGetCode = (RadioButton) findViewById(R.id.seek_passwd_get_code);
		seekPasswdNext = (Button) findViewById(R.id.seek_passwd_next);
		seekPasswdReturn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SeekPasswdActivity.this.finish();
			}
		});
		seekPasswdGetCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HttpUtils.other(v, SeekPasswdActivity.this);
				// Stays unclickable until message 22 or the final countdown tick re-enables it,
				// which keeps repeated taps from sending duplicate requests.
				seekPasswdGetCode.setClickable(false);
				// The ID is stored only for the extras passed on success; just the phone number is
				// required to request a code.
				seekPasswdIDCard = seekPasswdIDEt.getText().toString();
				seekPasswdCallNumble = seekPasswdCallEt.getText().toString();
				if (!"".equals(seekPasswdCallNumble)) {
					getCode();
				} else {
					seekPasswdGetCode.setClickable(true);
					Toast.makeText(SeekPasswdActivity.this, "手机号为空！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		seekPasswdNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HttpUtils.other(v, SeekPasswdActivity.this);
				next();
			}
		});
	}

	private void next() {
		// Only a successful HTTP reply posts message 4; if parsing fails, the previous successCode
		// decides the outcome.
		Callback callback = new Callback() {
			@Override
			public void onFailure(Call arg0, IOException arg1) {
			}

			@Override
			public void onResponse(Call call, Response response)throws IOException {
				if (response.isSuccessful()) {
					try {
						JSONObject jo = new JSONObject(response.body().string());
						successCode = jo.getBoolean("success");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mhandler.sendEmptyMessage(4);
				}
			}
		};
		seekPasswdCodeGetTv = seekPasswdCodeEt.getText().toString();
		// code is 0 if no code reply has been parsed yet.
		String compareURL = "http://www.app-service.example/index.php?g=App&m=App&a=CheckVerifyCode&verifycode="
				+ seekPasswdCodeGetTv + "&code=" + code;
		DownJson.httpjson(compareURL, callback);
	}

	// 获取验证码
	private void getCode() {
		Callback callback = new Callback() {
			@Override
			public void onFailure(Call arg0, IOException arg1) {
				mhandler.sendEmptyMessage(22);
			}

			@Override
			public void onResponse(Call call, Response response)throws IOException {
				if (response.isSuccessful()) {
					getCodeJson(response.body().string());
					mhandler.sendEmptyMessage(3);
				} else {
					// The body is not read here, so the response is closed explicitly to release
					// it.
					response.close();
					mhandler.sendEmptyMessage(22);
				}
			}
		};
		// Re-read from the field, so a resend uses whatever number is typed now, while the ID
		// extra still comes from the value stored at the first tap.
		seekPasswdCallNumble = seekPasswdCallEt.getText().toString();
		String compareURL = "http://www.app-service.example/index.php?g=App&m=App&a=SendVerifyCode&mobile="
				+ seekPasswdCallNumble;
		DownJson.httpjson(compareURL, callback);
	}

	private void getCodeJson(String string) {
		try {
			JSONObject jo = new JSONObject(string);
			// A missing key or malformed body leaves the earlier values in place; the caller still
			// posts message 3.
			code = jo.getInt("code");
			session_id = jo.getString("session_id");
			sendcodemessage = jo.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		// Removes pending countdown ticks and other messages so none run after the activity is
		// destroyed.
		mhandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
