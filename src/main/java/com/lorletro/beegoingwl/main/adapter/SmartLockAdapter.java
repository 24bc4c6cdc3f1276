/*
 * Adapts a list of smart locks for a ListView, showing each device's getName in the platform's
 * one-line row layout. The list is held by reference, not copied, so changes the caller makes show
 * after notifyDataSetChanged.
 */
package com.lorletro.beegoingwl.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockDevice;

import java.util.List;

// 智能锁列表：每行显示车辆编号
public class SmartLockAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private List<SmartLockDevice> items = null;

    public SmartLockAdapter(Context context, List<SmartLockDevice> items) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only the text is reset for the new position.
        if (null == convertView) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(items.get(position).getName());
        return convertView;
    }
}
