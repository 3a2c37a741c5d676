/*
 * Shows one message type in a pull-to-refresh list, loading pages from a web endpoint and letting
 * the user open or delete entries. Network callbacks never touch views directly; they post to
 * mhandler, which parses the JSON into list, refreshes the adapter and ends the refresh animation,
 * or reports a network failure. The adapter holds this same list object, so every clear, add or
 * remove here is followed by notifyDataSetChanged. Paging state lives in start and limit, which
 * the refresh listener sets before each init call, and init reads msgtype from the arguments set
 * in getInstence.
 */
package com.dalreto.messages;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class BaseFragment extends Fragment {
    private PullToRefreshListView listView;
    private MsgListviewAdapter adapter;
    private List<MsgEntity> list;
    private String userid;
    private String msgone;
    /**
     * Overwritten on every getInstence call, so these static fields hold only the most recently
     * created instance and its arguments.
     */
    private static BaseFragment fragment;
    private static Bundle args;

    private Handler mhandler;
    private String httpurl;

    private TextView noDataTv;
    private int itemId;
    private AlertDialog dialog;
    private String deleteItemUri;
    private boolean deleteSuccess;
    private ProgressBar progressBars;

    private List<MsgEntity> listAll;
    private Button btnLoadMore;


    //当前页面索引
    private int currentPage = 0;
    private int firstVisiableItem, firstVisiableItemTop;
    /**
     * Sent as the start and limit query values. The first load uses 0 and 10, and each pull-up
     * moves start to the old limit and raises limit by 10.
     */
    private int start = 0;
    private int limit = 10;


    /**
     * 获取实例，传入标题名称
     */
    public static Fragment getInstence(String title, String msgtype) {
        // Each call replaces the shared static fragment and args; the msgtype stored here is what
        // init later reads back through getArguments.
        fragment = new BaseFragment();
        args = new Bundle();
        args.putString("title", title);
        args.putString("msgtype", msgtype);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_listview, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.message_lv);
        noDataTv = (TextView) view.findViewById(R.id.no_data_tv);
        // With no entries in the adapter, the list shows noDataTv in its place.
        listView.setEmptyView(noDataTv);
        //消息列表
        list = new ArrayList<>();
        //获取用户的id
        userid = getActivity().getSharedPreferences("listordersp", getActivity().MODE_PRIVATE).getString("listorder", "");
        //标识标签
        msgone = getActivity().getSharedPreferences("messageoneto", getActivity().MODE_PRIVATE).getString("msgone", "");
        adapter = new MsgListviewAdapter(list, getActivity());
        listView.setAdapter(adapter);

        // BOTH enables pulling down to reload the first page and pulling up to fetch the next one.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            //下拉刷新
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (list != null) {
                    list.clear();
                }
                // Resetting to 0 and 10 requests the first page again, and because list was
                // cleared just before, the reply replaces the old rows instead of being appended.
                start = 0;
                limit = 10;
                init();
            }

            //上拉加载
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // From start 0 and limit 10 this gives start 10 and limit 20, then start 20 and
                // limit 30. New rows are appended because list is not cleared on this path.
                start = limit;
                limit = limit + 10;
                init();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //改变消息已读状态
                TextView title = (TextView) view.findViewById(R.id.msg_item_title);
                // Only this row view's title color changes here; the MsgEntity itself is not
                // updated.
                title.setTextColor(Color.parseColor("#FFCCBBC1"));
                Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                // Click positions are one ahead of list indexes, so position - 1 picks the tapped
                // entry. The id and user id go to MessageDetailActivity under the extra keys it
                // reads.
                intent.putExtra("id", list.get(position - 1).getId());
                intent.putExtra("listorders", userid);
                startActivity(intent);
            }
        });

        //删除item指定项
        listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same one-position shift as the click handler, and returning true
                // consumes the long press so no click fires after it.
                itemId = list.get(position - 1).getId();
                deleteDialog(position - 1, itemId);
                return true;
            }
        });
        progressBars = (ProgressBar) view.findViewById(R.id.progressbar);
        listAll = new ArrayList<>();
        btnLoadMore = (Button) view.findViewById(R.id.btn_load_more);
        // Created on the UI thread in onCreateView, so messages that init and deleteData post from
        // their callbacks are handled on this thread, where views may be touched.
        mhandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // A reply can arrive after the fragment is detached; without this check the
                // getActivity() calls below would receive null.
                if (getActivity() == null) {
                    return;
                }
                switch (msg.what) {
                    case 0:
                        // msg.obj carries the raw response body text that init's callback
                        // attached.
                        messageListJson((String) msg.obj);
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        // The toast appears only when list as a whole is empty, not when a pull-up
                        // returns no new rows.
                        if (list.size() == 0) {
                            Toast.makeText(getActivity(), "已经到底了！", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        // Code 1 only logs. The row was already removed from list before the
                        // request was sent.
                        Log.d("lj", "handleMessage() returned: 删除成功");
                        break;
                    case 22:
                        // Code 22 is sent for transport failures from both requests and for
                        // unsuccessful replies from init. It hides the progress bar, stops the
                        // refresh and warns about the network.
                        progressBars.setVisibility(View.GONE);
                        listView.onRefreshComplete();
                        HttpUtils.halfAlpha(getActivity(), false);
                        Toast.makeText(getActivity(), "请检查网络！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        //填充数据
        init();

        return view;
    }

    @Override
    public void onResume() {
        // The messageoneto flag is blanked while this page is shown, and onDestroy sets it back to
        // one.
        getActivity().getSharedPreferences("messageoneto", getActivity().MODE_PRIVATE).edit().putString("msgone", "").apply();
        super.onResume();
    }

    /**
     * 删除确认的dialog
     */
    private void deleteDialog(final int position, final int id) {
        // The dialog is kept in a field so both buttons can dismiss it, and each long press
        // replaces it with a new one.
        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_item, null);
        RadioButton noDelete = (RadioButton) inflate.findViewById(R.id.no_delete);
        RadioButton yesDelete = (RadioButton) inflate.findViewById(R.id.yes_delete);

        noDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        yesDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is removed locally before the server is asked, so the row disappears
                // even if the request later fails.
                list.remove(position);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                deleteData(id);
            }
        });

        dialog = new AlertDialog.Builder(getActivity())
                .setView(inflate)
                .create();
        dialog.show();


    }

    /**
     * 删除指定消息
     */
    private void deleteData(int id) {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure takes the same network-error path as a failed page load.
                mhandler.sendEmptyMessage(22);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // A missing or non-boolean success key leaves deleteSuccess at its
                        // previous value, and message 1 is still sent.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        deleteSuccess = jsonObject.getBoolean("success");
                    } catch (JSONException e) {

                    }
                    mhandler.sendEmptyMessage(1);
                }
            }
        };
        // The user id read from preferences tells the server whose message to delete.
        deleteItemUri = "http://www.community-app.example/index.php?g=App&m=App&a=DelMessage&id=" + id + "&listorder=" + userid;
        DownJson.httpjson(deleteItemUri, callback);
    }

    /**
     * 初始化，填充数据
     */
    private void init() {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mhandler.sendEmptyMessage(22);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read on the callback thread, and only the resulting text crosses
                    // to the handler as msg.obj.
                    mhandler.obtainMessage(0, response.body().string()).sendToTarget();
                } else {
                    mhandler.sendEmptyMessage(22);
                }
            }
        };

        // Every page request uses the current start and limit, so callers must set them before
        // calling init.
        httpurl = "http://www.community-app.example/index.php?g=App&m=App&a=GetMessage&msgtype=" + getArguments().getString("msgtype") + "&start=" + start + "&limit=" + limit + "&listorder=" + userid;
        DownJson.httpjson(httpurl, callback);
    }

    /**
     * Expects a reply whose Data array holds objects with id, title, content and isread, and
     * appends one MsgEntity per element in order.
     */
    private void messageListJson(String webUrl) {
        try {
            JSONObject msgListJson = new JSONObject(webUrl);
            JSONArray jsonData = msgListJson.getJSONArray("Data");

            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject jsonDataitem = jsonData.getJSONObject(i);
                int id = jsonDataitem.getInt("id");
                String title = jsonDataitem.getString("title");
                String content = jsonDataitem.getString("content");
                String isread = jsonDataitem.getString("isread");
                list.add(new MsgEntity(id, title, content, isread));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Drops replies already queued when the page pauses so they do not update hidden views.
        // Replies posted after this point are still handled.
        mhandler.removeCallbacksAndMessages(null);
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Sets the messageoneto flag to one when the fragment is destroyed, undoing the blank
        // value written in onResume.
        getActivity().getSharedPreferences("messageoneto", getActivity().MODE_PRIVATE).edit().putString("msgone", "one").apply();
        super.onDestroy();
    }
}
