/*
 * Backs a list view of search results, one row per SearchListEntity, recycling row views through a
 * ViewHolder stored as each view's tag. Each row shows the entity's name, its distance with a "km"
 * suffix, its address and a picture loaded by Picasso. It also wires three buttons: one opens
 * RouteActivity with the entity as destination and the adapter's latitude and longitude as start,
 * one opens the phone dialer with the entity's number, and one opens StorePositionActivity with
 * the entity's fields as extras.
 */
package com.dalreto.nearbys;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dalreto.mycommunity.R;

import java.util.List;

public class SearchAdapter extends BaseAdapter {
    private List<SearchListEntity> list;
    private Context context;
        /**
         * Start point for every route launched from the go button; it is fixed when the adapter is
         * built, and with no setter a new position needs a new adapter.
         */
        private double latitude;
        private double longitude;
    private LayoutInflater inflater;

    /**
     * The list is kept by reference, not copied; the inflater is created once here and reused for
     * every newly inflated row.
     */
    public SearchAdapter(List<SearchListEntity> list, Context context, double latitude, double longitude) {
        this.list = list;
        this.context = context;
        this.latitude = latitude;
        this.longitude = longitude;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so an id follows the list order rather than a particular
        // entity.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means no recycled row is available; otherwise the holder saved in the tag by
        // an earlier call is reused, so the lookups below run only once per row view.
        if (view == null) {
            view = inflater.inflate(R.layout.search_listview_item, null);
            viewHolder = new ViewHolder();
            viewHolder.shopPic = (ImageView) view.findViewById(R.id.search_item_pic);
            viewHolder.name = (TextView) view.findViewById(R.id.search_item_name);
            viewHolder.distance = (TextView) view.findViewById(R.id.search_item_distance);
            viewHolder.address = (TextView) view.findViewById(R.id.search_item_address);
            viewHolder.go = (RadioButton) view.findViewById(R.id.search_item_go);
            viewHolder.call = (RadioButton) view.findViewById(R.id.search_item_call);
            viewHolder.details = (RadioButton) view.findViewById(R.id.search_store_details);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Listeners are reattached on every call so that a recycled row's buttons act on the
        // entity now at this position, which the final local captures.
        final SearchListEntity searchListEntity = list.get(i);
        viewHolder.name.setText(searchListEntity.getName());
        viewHolder.distance.setText(searchListEntity.getDistance() + "km");
        viewHolder.address.setText(searchListEntity.getAddress());
        Picasso.with(context).load(searchListEntity.getPic()).into(viewHolder.shopPic);
        viewHolder.go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,RouteActivity.class);
                intent.putExtra("endlat",searchListEntity.getLat());
                intent.putExtra("endlng",searchListEntity.getLng());
                intent.putExtra("startlat",latitude);
                intent.putExtra("startlng",longitude);
                intent.putExtra("address",searchListEntity.getAddress());
                // Route tag 1 goes with explicit start coordinates; the details screen sends tag 2
                // without them.
                intent.putExtra("routetag", 1);
                context.startActivity(intent);

            }
        });
        viewHolder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in, and the user still
                // places the call.
                intent.setData(Uri.parse("tel:" + searchListEntity.getTell()));
                context.startActivity(intent);
            }
        });
        viewHolder.details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,StorePositionActivity.class);
                intent.putExtra("storeName",searchListEntity.getName());
                intent.putExtra("storeLng",searchListEntity.getLng());
                intent.putExtra("storeLat",searchListEntity.getLat());
                intent.putExtra("storePic",searchListEntity.getPic());
                intent.putExtra("storeAddress",searchListEntity.getAddress());

                intent.putExtra("storeTell",searchListEntity.getTell());
                // These extra keys must match the ones StorePositionActivity reads in its init
                // method.
                intent.putExtra("storeDistance",searchListEntity.getDistance());

                context.startActivity(intent);
            }
        });
        return view;
    }
    /**
     * Inner class holding one row's view references, stored in that row's tag.
     */
    class   ViewHolder{
        ImageView shopPic;
        TextView distance,name,address;
        RadioButton go,call,details;
    }
}
