/*
 * Lists the user's payment orders in pages, loads more on pull-up, reloads from the start on
 * pull-down, and opens a detail screen for a tapped order. downData sends a request with the
 * current start and limit. The callback forwards the raw body to the main-thread handler, which
 * parses it into list, refreshes the adapter and ends the pull animation. Failures go through
 * message 22 and show a network toast. The adapter, the parser and the click listener share list,
 * so all three see the same entries.
 */
package com.dalreto.accounts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class ShoppingListActivity extends AppCompatActivity {

    private Handler mhandle;
    private PullToRefreshListView mlistView;
    private List<ShopingEntity> list;
    private ShopingAdapter adapter;
    private String tokenSP;
    private String callYesSP;
    private String ismain;
    /**
     * Paging window sent to the server. Pull-down resets start to 0 and limit to 10, and each
     * pull-up moves both forward by ten.
     */
    private int start = 0;
    private int limit = 10;
    private boolean success;
    private String message;
    private TextView noDataTv;
    private ProgressBar progressBars;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_list);

        HttpUtils.setColor(this);
        progressBars = (ProgressBar) findViewById(R.id.progressbar);


        init();
        mlistView = (PullToRefreshListView) findViewById(R.id.shoping_listview);
        noDataTv = (TextView) findViewById(R.id.no_data_tv);
        // The empty view shows whenever list has no entries.
        mlistView.setEmptyView(noDataTv);

        list = new ArrayList<>();
        adapter = new ShopingAdapter(list, this);
        mlistView.setAdapter(adapter);
        // BOTH enables both pull-down to reload and pull-up to load more.
        mlistView.setMode(PullToRefreshBase.Mode.BOTH);
        mlistView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The list is cleared before the request, so the reloaded page replaces the old
                // entries instead of being appended after them.
                if (list != null) {
                    list.clear();
                }
                start = 0;
                limit = 10;
                downData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Starting from 0 and 10, the first pull-up requests start=10&limit=20 and the
                // second requests start=20&limit=30.
                start = limit;
                limit = limit + 10;
                downData();
            }
        });
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ShoppingListActivity.this, ShopingDetailActivity.class);
                // The position is reduced by one because the pull-to-refresh list counts its
                // header row as position 0, so position 1 maps to list index 0.
                intent.putExtra("money", list.get(position - 1).getMoney());
                intent.putExtra("paytype", list.get(position - 1).getPaytype());
                intent.putExtra("name", list.get(position - 1).getName());
                intent.putExtra("createtime", list.get(position - 1).getCreatetime());
                intent.putExtra("paycode", list.get(position - 1).getPaycode());
                intent.putExtra("balance", list.get(position - 1).getBalance());
                startActivity(intent);
            }
        });


        mhandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Parsing runs here on the main thread, so list changes happen on the
                        // thread the adapter reads from.
                        accountListJson((String) msg.obj);
                        adapter.notifyDataSetChanged();
                        mlistView.onRefreshComplete();
                        // This end toast appears only when the whole list is empty, not when a
                        // later page adds nothing.
                        if (list.size() == 0) {
                            Toast.makeText(ShoppingListActivity.this, "到底了!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 22:
                        progressBars.setVisibility(View.GONE);
                        mlistView.onRefreshComplete();
                        HttpUtils.halfAlpha(ShoppingListActivity.this, false);
                        Toast.makeText(ShoppingListActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }
            }
        };
        downData();
    }

    private void downData() {
        Callback call = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mhandle.sendEmptyMessage(22);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String jsontext = response.body().string();
                    // The body is read on the callback thread and passed as msg.obj for parsing on
                    // the main thread.
                    mhandle.obtainMessage(0, jsontext).sendToTarget();
                } else {
                    mhandle.sendEmptyMessage(22);
                }
            }
        };
        // The URL is rebuilt on each call, so it picks up the current start and limit.
        DownJson.httpjson("http://www.service.example/index.php?g=App&m=App&a=GetPayOrderList&loginid=" + callYesSP + "&token=" + tokenSP + "&Ismian=" + ismain + "&start=" + start + "&limit=" + limit, call);
    }

    private void accountListJson(String jsontext) {
        try {
            JSONObject jo = new JSONObject(jsontext);
            success = jo.getBoolean("success");
            message = jo.getString("message");
            // A missing Data array ends parsing with nothing added.
            JSONArray ja = jo.getJSONArray("Data");

            // Each record needs all seven keys. A missing key throws and stops the loop, and the
            // records already added stay in the list.
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jData = ja.getJSONObject(i);
                String paytype = jData.getString("paytype");
                String money = jData.getString("money");
                String paycode = jData.getString("paycode");
                String balance = jData.getString("balance");
                String name = jData.getString("name");
                // The address is stored in the entity but is not passed on to the detail screen.
                String address = jData.getString("address");
                String createtime = jData.getString("createtime");
                ShopingEntity shopingEntity = new ShopingEntity(paytype, money, paycode, balance, name, address, createtime);
                list.add(shopingEntity);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        // Each preference defaults to an empty string and is read before the first downData call
        // in onCreate.
        SharedPreferences sp = getSharedPreferences("tokensp", MODE_PRIVATE);
        tokenSP = sp.getString("token", "");
        SharedPreferences spname = getSharedPreferences("remembercallsp", MODE_PRIVATE);
        callYesSP = spname.getString("callsp", "");
        SharedPreferences getsp = getSharedPreferences("rememberismainsp", MODE_PRIVATE);
        ismain = getsp.getString("ismain", "");
        ImageView shopingListReturn = (ImageView) findViewById(R.id.shopping_list_return);
        shopingListReturn.setOnClickListener(new View.OnClickListener() {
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
        // Discards result messages already queued, so they are not applied after the screen leaves
        // the foreground.
        mhandle.removeCallbacksAndMessages(null);
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
