/*
 * Binds MsgEntity items to list rows, one row per entry in the list it was given. It reads that
 * list directly, so changes made by the owner appear once notifyDataSetChanged is called. Rows are
 * recycled through a ViewHolder kept in the view tag, and each title is styled from its isread
 * value.
 */
package com.dalreto.messages;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalreto.mycommunity.R;

import java.util.List;

public class MsgListviewAdapter extends BaseAdapter {
    private List<MsgEntity> list;
    private Context context;
    private LayoutInflater inflater;

    public MsgListviewAdapter(List<MsgEntity> list, Context context) {
        this.list = list;
        this.context = context;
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
        // The row position doubles as the item id; the entity ids are not used here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so the row root's layout parameters are not applied.
            convertView = inflater.inflate(R.layout.message_listview_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.msg_item_title);
            holder.content = (TextView) convertView.findViewById(R.id.msg_item_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MsgEntity msgEntity = list.get(position);

        holder.title.setText(msgEntity.getTitle());
        holder.content.setText(msgEntity.getContent());

        // Read entries ("1") get normal weight and a lighter color, and unread entries ("0") get
        // bold and a near-black color. Any other value keeps whatever style the recycled view
        // already had.
        if (msgEntity.getIsread().equals("1")) {
            // 复用的item可能仍是未读的粗体，需要重置
            holder.title.getPaint().setFakeBoldText(false);
            holder.title.setTextColor(Color.parseColor("#FF46363C"));
        } else if (msgEntity.getIsread().equals("0")) {
            holder.title.getPaint().setFakeBoldText(true);
            holder.title.setTextColor(Color.parseColor("#FF060103"));
        }
        return convertView;
    }

    class ViewHolder {
        TextView title;
        TextView content;
    }
}
