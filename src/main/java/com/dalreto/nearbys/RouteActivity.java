/*
 * Shows walking, driving and transit route pages between the device's current location and a
 * destination taken from the launching intent, and offers hand-off to an installed external map
 * app. onCreate reads the destination in init(), which also starts a location client, and then
 * creates a main-thread Handler that waits for message 0. Each location fix stores the start point
 * and posts that message, which builds the three fragments with identical arguments and installs
 * them in the pager. The destination coordinates and address are shared by the pager arguments and
 * the navigation popup, whose rows launch another app by URI.
 */
package com.dalreto.nearbys;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.utils.HttpUtils;
import com.dalreto.utils.NoScrollViewPager;
import com.dalreto.utils.PopupWindowHelper;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class RouteActivity extends AppCompatActivity {
    private ProgressBar progressBars;
    private LocationClient locationClient;
    /**
     * Raw coordinates written by the location listener and copied straight into
     * startlatgo/startlnggo.
     */
    private double latitude, longitude;
    private String address;
    /**
     * Start point from the intent extras, defaulting to 1.00 when absent; it is only logged, since
     * the fragments receive the location fix instead.
     */
    private double startlat, startlng;
    /**
     * Start point handed to the route fragments, taken from the latest location fix.
     */
    private double startlatgo, startlnggo;
    /**
     * Selects how the destination extras are read: 1 expects strings, 2 expects doubles, and any
     * other value leaves endlat/endlng at 0.0.
     */
    private int routetag;
    private NoScrollViewPager viewPager;
    private TextView startTV;
    private List<Fragment> list;
    private WalkFg walkFg;
    private CarFg carFg;
    private BusFg busFg;
    private Handler mhandle;
    private List<RadioButton> radioButtons;
    private RadioButton navigationOut, navigationGaodeBaidu;
    private RadioButton navigationGaode, navigationBaidu, navigationTenxun;
    private TextView endTV;
    /**
     * Destination as read from the intent; the popup handlers use it directly or after converting
     * it through HttpUtils.
     */
    private double endlat, endlng;
    /**
     * Copy of the destination made on each location fix and passed to the fragments alongside the
     * start point.
     */
    private double endlatgo, endlnggo;

    private PopupWindowHelper popupWindowHelper;
    private View popView;
    private AlertDialog dialog;

    /**
     * popView is inflated in init(), so once onCreate has run this re-attaches the
     * dismiss-on-touch listener every time the popup is opened.
     */
    private void getPopupWindow() {
        if (null != popView) {
            initPopuptWindow();
        }
    }

    protected void initPopuptWindow() {
        // 操作布局
        popView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindowHelper.dismiss();
                // Returning false leaves the touch unconsumed, so the event still reaches the rows
                // inside popView.
                return false;
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the map SDK is initialized before the layout is
        // inflated.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_route);
        HttpUtils.setColor(this);
        progressBars = (ProgressBar) findViewById(R.id.progressbar);
        // The progress bar and half alpha stay until the first location fix, where the listener
        // hides the bar and restores alpha.
        progressBars.setVisibility(View.VISIBLE);
        HttpUtils.halfAlpha(this, true);
        init();


        mhandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 is posted once per location fix, so the fragment list and adapter are
                // rebuilt each time with the newest start point.
                switch (msg.what) {
                    case 0:
                        initData();
                        //动态刷新
                        if (list.size() != 0) {
                            RouteAdapter adapter = new RouteAdapter(getSupportFragmentManager(), list);
                            viewPager.setAdapter(adapter);
                            // A limit of 2 keeps both neighbours of the shown page alive; with
                            // three pages, walk, car and bus all stay created whichever one is
                            // visible.
                            viewPager.setOffscreenPageLimit(2);
                        }
                        break;
                }

            }
        };
    }


    private void init() {
        ImageView routerReturn = (ImageView) findViewById(R.id.route_return);
        navigationGaodeBaidu = (RadioButton) findViewById(R.id.navigation_gaode_baidu);

        popView = LayoutInflater.from(this).inflate(R.layout.popupwindoe_out_login, null);
        popupWindowHelper = new PopupWindowHelper(popView);
        navigationOut = (RadioButton) popView.findViewById(R.id.navigation_out);
        navigationGaode = (RadioButton) popView.findViewById(R.id.navigation_gaode);
        navigationBaidu = (RadioButton) popView.findViewById(R.id.navigation_baidu);
        navigationTenxun = (RadioButton) popView.findViewById(R.id.navigation_tenxun);
        TextView navigationTitle = (TextView) popView.findViewById(R.id.navigation_title);

        viewPager = (NoScrollViewPager) findViewById(R.id.route_viewpager);

        address = getIntent().getStringExtra("address");
        routetag = getIntent().getIntExtra("routetag", 1);
        startlat = getIntent().getDoubleExtra("startlat", 1.00);
        startlng = getIntent().getDoubleExtra("startlng", 1.00);

        Log.d("lj", "init() returned: " + "startlat" + startlat + "------=======" + "startlng " + startlng);
        // With routetag 1, a missing endlat or endlng extra makes getStringExtra return null and
        // Double.parseDouble throw a NullPointerException.
        if (routetag == 1) {
            endlat = Double.parseDouble(getIntent().getStringExtra("endlat"));
            endlng = Double.parseDouble(getIntent().getStringExtra("endlng"));
        } else if (routetag == 2) {
            endlat = getIntent().getDoubleExtra("endlat", 1.00);
            endlng = getIntent().getDoubleExtra("endlng", 1.00);
        }

        endTV = (TextView) findViewById(R.id.router_end_et);
        // address.toString() throws if the extra is missing; the popup title and every map URI
        // reuse this value.
        endTV.setText(address.toString());
        startTV = (TextView) findViewById(R.id.route_start_tv);
        ImageView view = (ImageView) findViewById(R.id.route_address_change);

        // Starts location updates; the pager stays empty until the first fix reaches the handler.
        location();

        routerReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        navigationGaodeBaidu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPopupWindow();
                // Chooses popup rows from the installed packages. Example: with both
                // com.baidu.BaiduMap and com.autonavi.minimap installed, both rows show, plus the
                // com.tencent.map row if that package is present; with only com.baidu.BaiduMap
                // installed the checks fall through to the else and still show its row; with none
                // installed that row shows too, and its handler then offers a download. Rows are
                // only made visible here and never hidden, so a row shown once stays for later
                // openings.
                if (isInstallByread("com.baidu.BaiduMap") && isInstallByread("com.autonavi.minimap")) {
                    navigationBaidu.setVisibility(View.VISIBLE);
                    navigationGaode.setVisibility(View.VISIBLE);
                    if (isInstallByread("com.tencent.map")) {
                        navigationTenxun.setVisibility(View.VISIBLE);
                    }
                } else if (isInstallByread("com.autonavi.minimap")) {
                    navigationGaode.setVisibility(View.VISIBLE);
                    if (isInstallByread("com.tencent.map")) {
                        navigationTenxun.setVisibility(View.VISIBLE);
                    }
                } else if (isInstallByread("com.tencent.map")) {
                    navigationTenxun.setVisibility(View.VISIBLE);
                } else {
                    navigationBaidu.setVisibility(View.VISIBLE);
                }

                navigationTitle.setText("导航到：" + address);

                // The row listeners are registered anew on every opening, each replacing the
                // previous one.
                navigationOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindowHelper.dismiss();
                    }
                });

                navigationBaidu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = null;
                        try {
                            // Intent.getIntent parses the intent: URI form, so the target package
                            // and bdapp scheme come from the #Intent;...;end suffix; the
                            // destination uses endlat/endlng unconverted and the address is
                            // URI-encoded.
                            intent = Intent.getIntent("intent://map/direction?" +
                                    "origin=我的位置" +
                                    "&destination=latlng:" + endlat + "," + endlng + "|name:" + Uri.encode(address) +        //终点
                                    "&mode=driving" +          //导航路线方式
                                    "&src=yourCompanyName|yourAppName#Intent;" +
                                    "scheme=bdapp;package=com.baidu.BaiduMap;end");

                            // If the package is absent, deleteDialog offers to open a download
                            // page instead of launching.
                            if (isInstallByread("com.baidu.BaiduMap")) {
                                startActivity(intent);//启动调用
                            } else {
                                deleteDialog();
                            }

                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        // The popup is dismissed in all three cases: after a launch, after the
                        // dialog opens, or after the URI fails to parse.
                        popupWindowHelper.dismiss();
                    }
                });

                navigationGaode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the bdapp URI, this one is given coordinates passed through
                        // HttpUtils.bd09Decrypt.
                        HttpUtils.LatLng latLng = HttpUtils.bd09Decrypt(endlat, endlng);
                        double endLatGaoDe = latLng.getLatitude();
                        double endLngGaoDe = latLng.getLongitude();
                        Intent intent = null;
                        try {
                            intent = Intent.getIntent("androidamap://route?" +
                                    "sourceApplication=softname&" +
                                    "sname=我的位置" +
                                    "&dlat=" + endLatGaoDe +
                                    "&dlon=" + endLngGaoDe +
                                    "&dname=" + Uri.encode(address) + "&dev=0&m=0&t=1");

                            // When this package is missing nothing is launched and the popup just
                            // closes.
                            if (isInstallByread("com.autonavi.minimap")) {
                                startActivity(intent);//启动调用
                            }

                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        popupWindowHelper.dismiss();
                    }
                });

                navigationTenxun.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Coordinates go through HttpUtils.map_bd2tx before being placed in the
                        // tocoord parameter.
                        HttpUtils.LatLng latLng = HttpUtils.map_bd2tx(endlat, endlng);
                        double endLatGaoDe = latLng.getLatitude();
                        double endLngGaoDe = latLng.getLongitude();

                        Intent intent = new Intent();
                        //第一步，设置Action
                        intent.setAction("android.intent.action.VIEW");
                        //第二步，添加类别
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        //第三部，采用腾讯地图规定的scheme，设置url路径
                        Uri uri = Uri.parse("qqmap://map/routeplan?type=drive" + "&to="
                                + Uri.encode(address) + "+" + "&tocoord=" + endLatGaoDe + "," + endLngGaoDe);
                        //第四步，设置URI路径
                        intent.setData(uri);
                        //第五步，启动activity
                        startActivity(intent);
                        popupWindowHelper.dismiss();
                    }
                });
                // Row visibility and listeners are set before showing, so the popup opens with its
                // rows ready.
                popupWindowHelper.showFromBottom(navigationGaodeBaidu);
                popupWindowHelper.setCancelable(true);
            }
        });

    }

    /**
     * Builds a two-button dialog from dialog_delete_item; the dialog field is assigned before
     * show(), so both buttons, which can only be pressed afterwards, dismiss the instance that is
     * showing.
     */
    private void deleteDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_item, null);

        RadioButton noDelete = (RadioButton) view.findViewById(R.id.no_delete);
        RadioButton yesDelete = (RadioButton) view.findViewById(R.id.yes_delete);
        TextView dialogTitle = (TextView) view.findViewById(R.id.dialog_title_call);
        dialogTitle.setText("没有安装百度地图客户端,确认下载安装！");
        yesDelete.setText("确定");
        noDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        yesDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the download page with a plain ACTION_VIEW intent, leaving it to whichever
                // app handles the URL.
                Uri uri = Uri.parse("http://sj.qq.com/myapp/detail.htm?apkName=com.baidu.BaiduMap");
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();
    }

    private void location() {
        locationClient = new LocationClient(getApplicationContext());
        // Each fix overwrites the start point, snapshots the destination and posts message 0; the
        // handler, not this callback, builds the pages.
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
                startlatgo = latitude;
                startlnggo = longitude;


                Log.d("lj", "onReceiveLocation() returned: " + startlatgo);

                endlatgo = endlat;
                endlnggo = endlng;

                Log.d("lj", "onReceiveLocation() returned: " + endlatgo);

                // mhandle is assigned in onCreate after init() returns, and this call relies on
                // that having happened before the first fix arrives.
                mhandle.sendEmptyMessage(0);

                progressBars.setVisibility(View.GONE);
                HttpUtils.halfAlpha(RouteActivity.this, false);
            }
        });
        locationClient.start();
    }

    private void initData() {
        // A new list on each call, so repeated fixes replace the fragments rather than appending
        // to them.
        list = new ArrayList<>();

        walkFg = new WalkFg();
        carFg = new CarFg();
        busFg = new BusFg();
        list.add(walkFg);
        list.add(carFg);
        list.add(busFg);

        // Each fragment gets its own Bundle with the same four keys: latitude/longitude for the
        // start and endlat/endlng for the destination.
        for (int i = 0; i < list.size(); i++) {
            Bundle bundle = new Bundle();
            bundle.putDouble("latitude", startlatgo);
            bundle.putDouble("longitude", startlnggo);
            bundle.putDouble("endlat", endlatgo);
            bundle.putDouble("endlng", endlnggo);
            list.get(i).setArguments(bundle);
        }

        radioButtons = new ArrayList<>();
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.router_rg);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            radioButtons.add(radioButton);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checked ids map to pager positions in the order the fragments were added: walk
                // 0, car 1, bus 2. Any other id leaves the page unchanged.
                switch (checkedId) {
                    case R.id.router_walk:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.router_car:
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.router_bus:
                        viewPager.setCurrentItem(2);
                        break;
                }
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
        // Drops a pending message 0, so no pages are built while the activity is paused.
        mhandle.removeCallbacksAndMessages(null);
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Stops location updates so the listener posts no more messages once the activity is gone.
        locationClient.stop();
        viewPager.removeAllViews();
        super.onDestroy();
    }

    /**
     * Treats a package as installed when the package manager knows it (another app's directory
     * under /data/data is not visible to this app).
     */
    private boolean isInstallByread(String packageName) {
        try {
            return getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
