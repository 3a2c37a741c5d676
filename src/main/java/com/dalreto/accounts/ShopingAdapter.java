/*
 * Binds a list of ShopingEntity purchase records to list rows, inflating one shoping_list_item
 * layout per row. The list is held by reference and never copied, so getView reads whatever entry
 * sits at a position at draw time. A ViewHolder kept in each row's tag means the three TextView
 * lookups happen only when a row is first inflated.
 */
package com.dalreto.accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalreto.mycommunity.R;

import java.util.List;

/**
 * 消费记录列表：药店名称、金额、时间
 */
public class ShopingAdapter extends BaseAdapter {
    private List<ShopingEntity> list;
    private LayoutInflater inflater;

    public ShopingAdapter(List<ShopingEntity> list, Context context) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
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
        // The row index doubles as the id, so an id stays tied to a record only while the list
        // order does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.shoping_list_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.shoping_item_name);
            holder.money = (TextView) convertView.findViewById(R.id.shoping_item_money);
            holder.time = (TextView) convertView.findViewById(R.id.shoping_item_time);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder set when it was inflated, so no lookups
            // are needed here.
            holder = (ViewHolder) convertView.getTag();
        }
        ShopingEntity entity = list.get(position);
        holder.name.setText(entity.getName());
        // Money is stored as text and shown after a yuan sign and a space, so "12.50" is shown as
        // "¥ 12.50".
        holder.money.setText("¥ " + entity.getMoney());
        holder.time.setText(entity.getCreatetime());
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView money;
        TextView time;
    }
}
