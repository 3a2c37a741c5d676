/*
 * Shows the family numbers bound to the logged-in account and lets each one be deleted. onCreate
 * loads the login id and token from shared preferences, then builds a Handler, then asks the
 * server for the list. The response callback parses the reply into the list field and sends
 * message 0, which attaches the adapter. The adapter's click listener sends a delete request for
 * the row's id and removes the row from the same list at once. A successful reply then sends
 * message 1 to refresh the adapter. The list field is shared by the network callbacks and the
 * Handler, and the Handler is where the list view is updated.
 */
package com.dalreto.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：已绑定亲情号码列表
 **/

public class BindingListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ImageView bindingListReturn;
    private ListView mlistView;
    private BindingListAdapter adapter;
    private Handler mhandle;
    /**
     * Handed to the adapter in message 0 and shrunk in place by the delete listener;
     * bindingListJson() replaces it with a new instance on every parse.
     */
    private List<BindingListEntity> list;
    /**
     * Both values come from shared preferences in init(), default to an empty string when nothing
     * is stored, and go straight into every request URL.
     */
    private String tokenSP;
    private String callYesSP;

    /**
     * Called by the adapter with the clicked row's position. The row leaves the list right away,
     * before the server answers, and message 1 arrives only after a successful HTTP reply.
     */
    private BindingListAdapter.MyClickListener mListener = new BindingListAdapter.MyClickListener() {
        @Override
        public void myOnClick(int position, View v) {
            Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if(response.isSuccessful()){
                        // The adapter refresh is handed to the Handler instead of being done
                        // inside this callback.
                        mhandle.sendEmptyMessage(1);
                    }
                }
            };
            // The entity is read before list.remove so its id can go into the delete request.
            // Removing first would send the next row's id, or index past the end when the last row
            // is clicked.
            BindingListEntity entity = list.get(position);
            DownJson.httpjson("http://www.community.example/index.php?g=App&m=App&a=DelFamiliarityMobile&loginid="+callYesSP+"&token="+tokenSP+"&id="+entity.getId(),callback);
            list.remove(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_list);
        HttpUtils.setColor(this);

        // init() must run before downData() because the request URL uses the token and id that it
        // loads.
        init();

        // The Handler is created in onCreate, so handleMessage runs on the main thread. It must be
        // assigned before downData() starts a request whose callback sends to it.
        mhandle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        // An empty Data array, or a parse error before the first entry, leaves the
                        // list empty. Only a toast is shown then, and no adapter is created.
                        if(list.size() > 0) {
                            adapter = new BindingListAdapter(list, BindingListActivity.this, mListener);
                            mlistView.setAdapter(adapter);
                            mlistView.setOnItemClickListener(BindingListActivity.this);
                        }else{
                            Toast.makeText(BindingListActivity.this,"没有绑定亲情号码！",Toast.LENGTH_SHORT).show();

                        }
                        break;
                    case 1:
                        if(list.size() >= 0) {
                                // adapter is the one built in case 0. Rows can only be clicked
                                // after that, so it is set by the time a delete reply arrives.
                                adapter.notifyDataSetChanged();
                            }
                        break;

                    default:
                        break;

                }
            }
        };
        downData();
    }

    private void init(){
        tokenSP = getSharedPreferences("tokensp", Context.MODE_PRIVATE).getString("token","");
        callYesSP = getSharedPreferences("remembercallsp", Context.MODE_PRIVATE).getString("callsp","");
        bindingListReturn = (ImageView) findViewById(R.id.binding_list_return);
        mlistView = (ListView) findViewById(R.id.binding_call_lv);

        bindingListReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    private void downData(){
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    // The body is parsed in the callback, and only the finished list is handed
                    // over through message 0.
                    bindingListJson(response.body().string());
                    mhandle.sendEmptyMessage(0);
                }
            }
        };
        DownJson.httpjson("http://www.community.example/index.php?g=App&m=App&a=GetFMobileList&loginid="+callYesSP+"&token="+tokenSP,callback);
    }

    private void bindingListJson(String string){
        // Each call starts a fresh list, and on a JSON error the entries parsed so far stay. For
        // example, a three-item Data array whose third item lacks "mobile" yields a two-item list.
        list = new ArrayList<>();
        try {
            JSONObject jo = new JSONObject(string);
            JSONArray ja = jo.getJSONArray("Data");
            for(int i=0; i<ja.length(); i++){
                JSONObject jo2 = ja.getJSONObject(i);
                String id = jo2.getString("id");
                String mobile = jo2.getString("mobile");
                BindingListEntity bindingListEntity = new BindingListEntity(id,mobile);
                list.add(bindingListEntity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen's resume to the analytics agent; it is paired with
        // MobclickAgent.onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        // Drops any 0 or 1 messages still queued when the activity pauses.
        mhandle.removeCallbacksAndMessages(null);
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
