/*
 * Runs the registration screen's checks: leaving the ID field asks the server whether that ID can
 * register, tapping the code button first checks the phone number and, if the server accepts it,
 * requests an SMS verification code, and the register button sends the typed code together with
 * the server-issued code for checking. Network callbacks store parsed fields and post numbered
 * messages to mhandler, whose handleMessage updates the views, runs the resend countdown and, on a
 * successful check, opens SettingPasswdActivity. The phone check must succeed before a code is
 * requested, and the final check relies on code having been set by getCode.
 */
package com.dalreto.payings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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

public class RegisterActivity extends AppCompatActivity {

	private PercentRelativeLayout layoutRE;
	private EditText registerIdNumble;
	private String registerIDCard;
	private EditText registerCall;
	private String registerCallNumble;
	private EditText registerCode;
	private RadioButton registerCodeGet;
	private String registerCodeGetTv;
	private Button registerNow;
	private boolean successId;
	private String messageId;
	private boolean successCall;
	private String messageCall;
	/**
	 * Seconds left in the resend countdown; case 3 lowers it once per tick and puts it back to 60
	 * when it reaches zero.
	 */
	int count = 60;
	private boolean successCode;
	/**
	 * Server-issued code from the last SendVerifyCode reply, sent back as the code parameter of
	 * CheckVerifyCode; being static it is shared by every instance of this activity, and it is
	 * cleared to 0 before each phone check and after each verification result.
	 */
	public static	int code;
	private String session_id;
	private String sendcodemessage;
	private Handler mhandler;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		HttpUtils.setColor(this);
		init();
		// Created without a Looper argument, so it binds to the thread running onCreate;
		// handleMessage is where the callbacks' results reach the views. Messages: 0 ID check
		// result, 1 phone check result, 3 countdown tick, 4 code check result, 22 network error.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Only shows the server's message; successId is kept for the resend listener
					// installed when the countdown ends.
					Toast.makeText(RegisterActivity.this, ""+ messageId, Toast.LENGTH_SHORT)
							.show();
					break;
				case 1:
					// Only an accepted phone number leads on to requesting a code; otherwise the
					// button, disabled on tap, is made clickable again.
					if (successCall) {
						getCode();
						Toast.makeText(RegisterActivity.this, ""+ messageCall, Toast.LENGTH_SHORT)
								.show();
					} else {
						registerCodeGet.setClickable(true);
						Toast.makeText(RegisterActivity.this, ""+ messageCall, Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
						// Each tick lowers count and reschedules itself one second later while
						// count is above zero. Trace: the first tick after getCode shows 59, the
						// sixtieth shows 0 and takes the else branch, re-enabling the button and
						// restoring 60, so the countdown lasts about 59 seconds.
						count--;
						registerCodeGet.setText(count+"秒后重发");
						registerCodeGet.setBackgroundResource(R.drawable.radiobutton_gray);
					if(count>0){
						mhandler.sendEmptyMessageDelayed(3,1000);
					}else{
						registerCodeGet.setClickable(true);
						count=60;
						registerCodeGet.setBackgroundResource(R.drawable.radiobutton_green);
						registerCodeGet.setText(R.string.getcallcode);
						// From now on taps skip the phone check and call getCode directly, but
						// only when both stored fields are non-empty and both earlier server
						// checks reported success.
						registerCodeGet.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(registerIDCard!=null&&!"".equals(registerIDCard)&&registerCallNumble!=null&&!"".equals(registerCallNumble)&&successId&&successCall){
									getCode();
								}else{
									Toast.makeText(RegisterActivity.this, "身份证或者手机号为空或者已经注册！"+registerIDCard+registerCallNumble, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
					// Runs on every tick so the RadioButton does not stay checked after being
					// tapped.
					registerCodeGet.setChecked(false);
					break;
				case 4:
					// The server code is cleared before acting on the result, so another check
					// needs a fresh getCode; a JSON parse error in nowRegister leaves successCode
					// at its previous value, and that value is what is tested here.
					code = 0;
					if (successCode) {
						// On success the ID and phone number are passed on with an empty
						// tagpasswd, and this screen is closed.
						Intent intent = new Intent(RegisterActivity.this,
								SettingPasswdActivity.class);
						intent.putExtra("idcard", registerIDCard);
						intent.putExtra("call", registerCallNumble);
						intent.putExtra("tagpasswd", "");
						startActivity(intent);
						RegisterActivity.this.finish();
					} else {
						Toast.makeText(RegisterActivity.this, "验证码输入错误！", Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case 22:
					// Posted when the phone check or code request fails to connect or gets an
					// unsuccessful HTTP status, so the user can retry.
					registerCodeGet.setClickable(true);
					Toast.makeText(RegisterActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}

	
	private void init() {
		layoutRE = (PercentRelativeLayout) findViewById(R.id.traceroute_rootview_register);
		layoutRE.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HttpUtils.other(v, RegisterActivity.this);
			}
		});
		registerIdNumble = (EditText) findViewById(R.id.register_id_numble_edit);
		// The ID check runs when the field loses focus, not on each keystroke.
		registerIdNumble.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					idYesRegister();
				}
			}
		});
		registerCall = (EditText) findViewById(R.id.register_call_edit);
		registerCode = (EditText) findViewById(R.id.register_code_edit);
		registerCodeGet = (RadioButton) findViewById(R.id.register_code_get);
		registerCodeGet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any earlier server code so a verification check sent before the new reply
				// arrives carries 0.
				code =0;
			HttpUtils.other(v, RegisterActivity.this);
			// Stays unclickable until a handler message (1 on rejection, 22 on error, or 3 at
			// countdown end) re-enables it, which keeps repeated taps from sending duplicate
			// requests.
			registerCodeGet.setClickable(false);
			registerIDCard = registerIdNumble.getText().toString();
			registerCallNumble = registerCall.getText().toString();
			// Both fields must be non-empty; the ID check's server result is not consulted on this
			// first path.
			if(registerIDCard!=null&&!"".equals(registerIDCard)&&registerCallNumble!=null&&!"".equals(registerCallNumble)){
				callYesRegister();
			}else{
				registerCodeGet.setClickable(true);
				Toast.makeText(RegisterActivity.this, "身份证或者手机号为空！", Toast.LENGTH_SHORT).show();
			}
			}
		});
		registerNow = (Button) findViewById(R.id.register_now);
		registerNow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HttpUtils.other(v, RegisterActivity.this);
				nowRegister();
			}
		});
		ImageView ImageView = (ImageView) findViewById(R.id.register_return);
		ImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});
	}

	private void nowRegister() {
		// Stores the reply's success flag and posts message 4; nothing is posted when the HTTP
		// status is unsuccessful or the call fails.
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
		registerCodeGetTv = registerCode.getText().toString();
		// Sends the typed code and the stored server code as query parameters; if no code reply
		// has been parsed, code is 0.
		String compareURL = "http://www.app-service.example/index.php?g=App&m=App&a=CheckVerifyCode&verifycode="
				+ registerCodeGetTv + "&code=" + code;
		DownJson.httpjson(compareURL, callback);
	}

	// 身份证号是否可以注册
	private void idYesRegister() {
		Callback callback = new Callback() {
			@Override
			public void onFailure(Call arg0, IOException arg1) {
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					// The body is parsed on the callback's thread and only message 0 touches the
					// views.
					showIDJson(response.body().string());
					mhandler.sendEmptyMessage(0);
				}
			}
		};
		registerIDCard = registerIdNumble.getText().toString();
		String compareURL = "http://www.app-service.example/index.php?g=App&m=App&a=CheckCardID&cardID="
				+ registerIDCard;
		DownJson.httpjson(compareURL, callback);
	}

	private void showIDJson(String string) {
		try {
			JSONObject jo = new JSONObject(string);
			// If the JSON is malformed or lacks a key, the fields not yet assigned keep their
			// previous values.
			successId = jo.getBoolean("success");
			messageId = jo.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 手机号是否可以注册
	private void callYesRegister() {
		Callback callback = new Callback() {
			@Override
			public void onFailure(Call arg0, IOException arg1) {
				mhandler.sendEmptyMessage(22);
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				if (response.isSuccessful()) {
					showCallJson(response.body().string());
					// Message 1 then decides, using the successCall just set, whether to request a
					// code.
					mhandler.sendEmptyMessage(1);
				} else {
					// The body is not read on this path, so the response is closed explicitly to
					// release it.
					response.close();
					mhandler.sendEmptyMessage(22);
				}
			}
		};
		registerCallNumble = registerCall.getText().toString();
		String compareURL = "http://www.app-service.example/index.php?g=App&m=App&a=CheckMobile&loginid="
				+ registerCallNumble;
		DownJson.httpjson(compareURL, callback);
	}

	private void showCallJson(String string) {
		try {
			JSONObject jo = new JSONObject(string);
			successCall = jo.getBoolean("success");
			messageCall = jo.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 获取验证码
	private void getCode() {
		Callback callback = new Callback() {
			@Override
			public void onFailure(Call arg0, IOException arg1) {
				mhandler.sendEmptyMessage(22);
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				if (response.isSuccessful()) {
					try {
						JSONObject jo = new JSONObject(response.body().string());
						// code, session_id and message all come from this reply; message 3 starts
						// the countdown even if parsing failed.
						code = jo.getInt("code");
						session_id = jo.getString("session_id");
						sendcodemessage = jo.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mhandler.sendEmptyMessage(3);
				} else {
					response.close();
					mhandler.sendEmptyMessage(22);
				}
			}
		};
		// registerCallNumble is not re-read here, so a resend after the countdown uses the number
		// from the earlier phone check even if the field has changed.
		String compareURL = "http://www.app-service.example/index.php?g=App&m=App&a=SendVerifyCode&mobile="
				+ registerCallNumble;
		DownJson.httpjson(compareURL, callback);
	}
	//统计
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
		// Drops queued and delayed messages, including pending countdown ticks, so none run
		// against the views of a destroyed activity.
		mhandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
