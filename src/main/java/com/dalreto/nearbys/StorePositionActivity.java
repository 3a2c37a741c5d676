/*
 * Shows one store on a map with its picture, name, address and distance, all read from launch
 * extras like those SearchAdapter sends. onCreate initializes the map SDK before inflating the
 * layout, then init reads the extras, fills the views and starts a location client. Each location
 * fix calls showLocation, which centers the map on the store and adds a marker, and then records
 * the device position in two float fields. Buttons close the screen, open RouteActivity toward the
 * store with route tag 2, or open the dialer. onDestroy stops location updates and releases the
 * map and marker icon.
 */
package com.dalreto.nearbys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.utils.HttpUtils;

public class StorePositionActivity extends AppCompatActivity {
    private RadioButton storePositionGo;
    private BaiduMap baiduMap = null;
    private LocationClient locationClient;
    private MapView mapView = null;
    private BitmapDescriptor bitmapDescriptor;
    private String storeDistance;
    private float myLongitude, myLatitude;
    private double storeLng, storeLat;
    private String storeName, storePic, storeAddress, storeTell;
    private ImageView storePositionReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK must be initialized before setContentView inflates the layout that contains the
        // MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_store_position);
        HttpUtils.setColor(this);
        init();
    }

    private void init() {
        mapView = (MapView) findViewById(R.id.store_position_map);
        baiduMap = mapView.getMap();

        storeName = getIntent().getStringExtra("storeName");
        // The coordinates arrive as string extras and are parsed here; a missing or non-numeric
        // value throws, so the launcher must supply both as numeric strings.
        storeLng = Double.parseDouble(getIntent().getStringExtra("storeLng"));
        storeLat = Double.parseDouble(getIntent().getStringExtra("storeLat"));
        storePic = getIntent().getStringExtra("storePic");
        storeAddress = getIntent().getStringExtra("storeAddress");
        storeTell = getIntent().getStringExtra("storeTell");
        storeDistance = getIntent().getStringExtra("storeDistance");

        storePositionReturn = (ImageView) findViewById(R.id.store_position_return);
        storePositionReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView storePositionTopame = (TextView) findViewById(R.id.store_position_name);
        // The info block uses the same view ids as the search list row for picture, name, address,
        // distance, call and go.
        ImageView storePositionPic = (ImageView) findViewById(R.id.search_item_pic);
        TextView storePositionItemName = (TextView) findViewById(R.id.search_item_name);
        TextView storePositionAddress = (TextView) findViewById(R.id.search_item_address);
        TextView storePositionDistance = (TextView) findViewById(R.id.search_item_distance);
        RadioButton storePositionCall = (RadioButton) findViewById(R.id.search_item_call);
        storePositionGo = (RadioButton) findViewById(R.id.search_item_go);
        storePositionTopame.setText(storeName);
        Picasso.with(this).load(storePic).into(storePositionPic);
        storePositionItemName.setText(storeName);
        storePositionAddress.setText(storeAddress);
        // Distance is shown with a "km" suffix, as in the list row.
        storePositionDistance.setText(storeDistance + "km");

        locationClient = new LocationClient(getApplicationContext());//创建定位客户端
        // This callback runs once per location fix. showLocation redraws the map first, and then
        // the device coordinates overwrite the previous values, so only the latest fix is kept.
        locationClient.registerLocationListener(new BDLocationListener() {//注册定位监听器
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                showLocation(bdLocation);
                myLatitude = (float) bdLocation.getLatitude();//我的纬度
                myLongitude = (float) bdLocation.getLongitude();//我的经度
            }
        });

        // Nothing reaches the map until the first fix arrives, so the map stays uncentered and
        // unmarked until then.
        locationClient.start();//开启定位

        storePositionGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(StorePositionActivity.this, RouteActivity.class);
                intent.putExtra("endlat", storeLat);
                intent.putExtra("endlng", storeLng);
                intent.putExtra("address", storeAddress);
                // Tag 2 is sent with only end coordinates and the address, unlike the list's tag 1
                // launch, which also carries a start point.
                intent.putExtra("routetag", 2);
                startActivity(intent);
            }
        });

        storePositionCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + storeTell));
                startActivity(intent);
            }
        });
    }

    /**
     * Passes the store's coordinates, not the fix's, as the location data. From the fix only the
     * accuracy radius and the direction are used. It then animates the map to the store at zoom 18
     * and adds the marker.
     */
    private void showLocation(BDLocation bdLocation) {
        LatLng ll = new LatLng(storeLat, storeLng);
        MyLocationData data = new MyLocationData.Builder()
                .accuracy(bdLocation.getRadius())
                .longitude(storeLng)
                .latitude(storeLat)
                .direction(bdLocation.getDirection())
                .build();
        baiduMap.setMyLocationData(data);
        //设置缩放倍数,地图中心位置
        MapStatus.Builder builder = new MapStatus.Builder()
                .target(ll)
                .zoom(18.0f);
        //给地图设置状态
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

        markerLocation(bdLocation);
    }

    /**
     * Places the marker at the store's coordinates. Each fix adds one more marker overlay at the
     * same point, and the field keeps only the latest icon descriptor, which onDestroy recycles.
     */
    private void markerLocation(BDLocation bdLocation) {
        bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
        LatLng latLng = new LatLng(storeLat, storeLng);
        OverlayOptions overlayOptions = new MarkerOptions()
                .position(latLng)
                .icon(bitmapDescriptor);
        baiduMap.addOverlay(overlayOptions);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics calls are paired: this one on resume and the matching one in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Location updates are stopped before the map view is destroyed, so no later fix calls
        // showLocation on a released map.
        locationClient.stop();
        baiduMap.setMyLocationEnabled(false);
        super.onDestroy();
        mapView.onDestroy();
        // 只有收到定位后才会创建标记图标
        if (bitmapDescriptor != null) {
            bitmapDescriptor.recycle();
        }
        baiduMap.clear();
    }
}
