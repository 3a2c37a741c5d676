/*
 * Lists stores near the device, optionally filtered by a typed keyword, in a pull-to-refresh list
 * that pages by start and limit. A location fix supplies the coordinates and triggers the first
 * request while the list is still empty. The search button and pull-down reset paging and refetch;
 * pull-up requests the next window. Responses arrive off the main thread and are posted to the
 * main-thread Handler, which parses them with storeJson into the shared list and refreshes the
 * adapter, or reports a network failure.
 */
package com.dalreto.nearbys;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.EditTextClearTools;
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

public class Search extends AppCompatActivity {

    private PullToRefreshListView searchLv;
    private ProgressBar progressBars;

    private TextView noDataTv;
    private EditText searchEdit;
    private ImageView searchDelete;
    private ImageView searchReturn;
    private RadioButton searchSearch;
    private RelativeLayout layoutSearch;
    private List<SearchListEntity> list;
    private SearchAdapter adapter;
    /**
     * Paging window sent with each request: pull-down and search reset it to 0/10, and pull-up
     * advances it.
     */
    private int start = 0;
    private int limit = 10;
    private Handler mhandler;
    /**
     * Set by storeJson from the last parsed response and read by the handler right after; if
     * parsing throws before these keys are read, the previous values remain.
     */
    private boolean success;
    private String message, addres;
    private double latitude, longitude;
    private String nearbyurl, seachWord;
    private LocationClient locationClient;
    private MapView mmapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        HttpUtils.setColor(this);
        progressBars = (ProgressBar) findViewById(R.id.progressbar);
        mmapView = (MapView) findViewById(R.id.search_baidu_map_view);
        mmapView.setVisibility(View.GONE);
        searchLv = (PullToRefreshListView) findViewById(R.id.search_lv);
        noDataTv = (TextView) findViewById(R.id.no_data_tv);
        // The list shows noDataTv whenever the adapter is empty.
        searchLv.setEmptyView(noDataTv);
        list = new ArrayList<>();

        init();

        adapter = new SearchAdapter(list, this, latitude, longitude);
        searchLv.setAdapter(adapter);
        // BOTH enables pull-down to restart and pull-up to load the next window.
        searchLv.setMode(PullToRefreshBase.Mode.BOTH);

        searchLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing first matters because storeJson appends; without it the reloaded first
                // window would follow the old rows.
                if (list != null) {
                    list.clear();
                }
                start = 0;
                limit = 10;
                newDownData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Moves the window forward by ten. Example: after 0/10 the next pull-up sends
                // start 10, limit 20, then start 20, limit 30; the new rows are appended to the
                // existing list.
                start = limit;
                limit = limit + 10;
                newDownData();
            }
        });

        //测试，给listView添加一个点击的事件监听
        searchLv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("lj", "onClick() returned: " + "==================" + "searchLv.setOnClickListener");
            }
        });

        searchLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 0 carries the answer, parsed here. The pull indicator is completed either way. A
                // non-success shows the server's message.
                switch (msg.what) {
                    case 0:
                        storeJson((String) msg.obj);
                        // list.size() is checked after appending, so the empty-result toast
                        // appears only when no rows exist at all, not when a later page comes back
                        // empty.
                        if (success) {
                            adapter.notifyDataSetChanged();
                            searchLv.onRefreshComplete();
                            if (list.size() == 0) {
                                Toast.makeText(Search.this, "附近一公里内没有药店!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            searchLv.onRefreshComplete();
                            Toast.makeText(Search.this, "" + message, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // 22 follows a network failure. It clears the progress bar, restores full
                    // alpha and completes the pull indicator.
                    case 22:
                        progressBars.setVisibility(View.GONE);
                        searchLv.onRefreshComplete();
                        HttpUtils.halfAlpha(Search.this, false);
                        Toast.makeText(Search.this, "请检查网络！", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

    }

    private void init() {
        layoutSearch = (RelativeLayout) findViewById(R.id.traceroute_rootview_search);
        layoutSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpUtils.other(v, Search.this);
            }
        });
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchDelete = (ImageView) findViewById(R.id.search_del_pic);
        searchReturn = (ImageView) findViewById(R.id.search_return);
        searchSearch = (RadioButton) findViewById(R.id.search_search);
        EditTextClearTools.addclerListener(searchEdit, searchDelete);
        searchReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A fix triggers a request only while the list is empty, which covers the first load;
        // later fixes just update the coordinates used by later requests.
        locationClient = new LocationClient(getApplicationContext());
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
                if (list.size() == 0) {
                    newDownData();
                }
            }
        });
        locationClient.start();


        searchSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (list != null) {
                    list.clear();
                }
                // HttpUtils.editt is called before refetching; paging restarts at 0/10 with the
                // typed keyword.
                HttpUtils.editt(searchEdit, Search.this);
                start = 0;
                limit = 10;
                newDownData();
            }
        });

    }

    private void newDownData() {
        Callback call = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mhandler.sendEmptyMessage(22);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on OkHttp's background thread: the answer is handed to the main thread
                // through message 0, where storeJson fills the list.
                mhandler.obtainMessage(0, response.body().string()).sendToTarget();
            }
        };
        // The keyword is read from the edit field on every request and URI-encoded; an empty field
        // sends an empty namekeyword.
        String httpUri = "http://www.storefinder.example/index.php?g=App&m=App&a=GetStorelist" +
                "&lng=" + longitude + "&lat=" + latitude + "&namekeyword=" + Uri.encode(searchEdit.getText().toString()) + "&start=" + start + "&limit=" + limit;
        DownJson.httpjson(httpUri, call);
    }

    /**
     * Same callback path as newDownData, with the caller supplying the whole URL.
     */
    private void downStoreJson(String url) {
        Callback call = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mhandler.sendEmptyMessage(22);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mhandler.obtainMessage(0, response.body().string()).sendToTarget();
            }
        };
        DownJson.httpjson(url, call);
    }

    /**
     * Appends one SearchListEntity per Data element and never clears the list; the callers do
     * that. success and message are read first, so a missing Data array still leaves them set, and
     * a JSONException partway through the array keeps the rows already added. addres ends up
     * holding the last row's address.
     */
    private void storeJson(String string) {
        try {
            JSONObject jo = new JSONObject(string);
            success = jo.getBoolean("success");
            message = jo.getString("message");
            JSONArray data = jo.getJSONArray("Data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject data1 = data.getJSONObject(i);
                int id = data1.getInt("id");
                String name = data1.getString("name");
                String pic = data1.getString("pic");
                addres = data1.getString("address");
                String tell = data1.getString("tell");
                String distance = data1.getString("distance");
                String lng = data1.getString("lng");
                String lat = data1.getString("lat");
                list.add(new SearchListEntity(id, name, pic, addres, tell, distance, lng, lat));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Removes pending messages first, so a late response is not handled after the list and map
        // view are released.
        mhandler.removeCallbacksAndMessages(null);
        locationClient.stop();
        mmapView.onDestroy();
        mmapView = null;
        list.clear();
        super.onDestroy();
    }
}
