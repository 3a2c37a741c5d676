/*
 * Shows bound phone numbers in a list, one binding_list_item row each, and forwards taps on a
 * row's delete label to the MyClickListener the screen supplies. The listener receives the row
 * position and the tapped view. With these, the screen can map the tap back to an entry of the
 * same list it passed in.
 */
package com.dalreto.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalreto.mycommunity.R;

import java.util.List;

/**
 * 亲情号码列表：号码和删除按钮
 */
public class BindingListAdapter extends BaseAdapter {
    private List<BindingListEntity> list;
    private LayoutInflater inflater;
    private MyClickListener listener;

    public interface MyClickListener {
        void myOnClick(int position, View v);
    }

    public BindingListAdapter(List<BindingListEntity> list, Context context, MyClickListener listener) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only inflation is skipped for recycled rows; both TextViews are looked up again on every
        // call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.binding_list_item, parent, false);
        }
        TextView mobile = (TextView) convertView.findViewById(R.id.binding_item_mobile);
        TextView delete = (TextView) convertView.findViewById(R.id.binding_item_delete);
        mobile.setText(list.get(position).getMobile());
        // A new listener is set on each bind and captures this call's position. A recycled delete
        // label therefore reports the row it shows now, not the one it showed before.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.myOnClick(position, v);
            }
        });
        return convertView;
    }
}
