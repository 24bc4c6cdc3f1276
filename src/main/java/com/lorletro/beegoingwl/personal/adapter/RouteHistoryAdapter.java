/*
 * Shows a list of OrderInfo records as route-history rows with order number, area, status, rent
 * duration, cost, date and time. Rows are recycled through a holder kept in the view tag, so every
 * field is rewritten on each getView call. An order whose status is "20" shows its status in red
 * and opens MainPayActivity when its row is tapped. Status "30" is shown in black.
 */
package com.lorletro.beegoingwl.personal.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.main.activity.MainPayActivity;
import com.lorletro.beegoingwl.personal.model.OrderInfo;
import com.lorletro.beegoingwl.support.Validator;

import java.util.List;

public class RouteHistoryAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater = null;
	private List<OrderInfo> items = null;

	/**
	 * The constructor context also starts the payment activity and supplies color resources, so it
	 * must stay usable for as long as the adapter shows rows.
	 */
	public RouteHistoryAdapter(Context context, List<OrderInfo> items) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Declared final so the click listener below can capture this row's order.
		final OrderInfo order = (OrderInfo) getItem(position);
		RouteHolder holder;
		// Inflation and the findViewById lookups happen only for new rows; recycled rows reuse the
		// holder cached in their tag.
		if (null == convertView) {
			holder = new RouteHolder();
			convertView = inflater.inflate(R.layout.adapter_myroutes, parent,
					false);
			holder.date = (TextView) convertView.findViewById(R.id.text_date);
			holder.time = (TextView) convertView.findViewById(R.id.text_time);
			holder.duration = (TextView) convertView
					.findViewById(R.id.text_timelong);
			holder.cost = (TextView) convertView.findViewById(R.id.text_cost);
			holder.orderNumber = (TextView) convertView
					.findViewById(R.id.text_ordernum);
			holder.scenicSpot = (TextView) convertView
					.findViewById(R.id.text_scenicspot);
			holder.orderState = (TextView) convertView
					.findViewById(R.id.text_orderstate);
			convertView.setTag(holder);
		} else {
			holder = (RouteHolder) convertView.getTag();
		}
		
		holder.orderNumber.setText(order.getOrderNbr());
		holder.scenicSpot.setText(order.getAreaName());
		holder.orderState.setText(order.getStatusName());
		holder.duration.setText(order.getRentDuration());
		holder.cost.setText(order.getCost());
		// The formatted text is split at its first space: everything before it goes into the date
		// field and everything after it into the time field, so the text must contain a space.
		String datetime = Validator.formatDateTime(order.getCreateTime());
		holder.date.setText(datetime.substring(0, datetime.indexOf(" ")));
		holder.time.setText(datetime.substring(datetime.indexOf(" ")+1));
		// A recycled row must not keep the pay listener of a previous order
		convertView.setOnClickListener(null);
		// "20": unpaid order, tapping opens the payment screen
		if ("20".equals(order.getStatus())) {
			holder.orderState.setTextColor(context.getResources().getColor(R.color.text_red));
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							MainPayActivity.class);
					// The payment screen receives the order number and the cost under "amount",
					// along with the isfromhistory flag set to true.
					intent.putExtra("isfromhistory", true);
					intent.putExtra("orderNbr", order.getOrderNbr());
					intent.putExtra("amount", order.getCost());
					context.startActivity(intent);
				}
			});
		}else if ("30".equals(order.getStatus())) {
			holder.orderState.setTextColor(context.getResources().getColor(R.color.text_black));
		}

		return convertView;
	}

	/**
	 * Caches the seven TextViews of one row so that binding a recycled row does not search the
	 * view tree again.
	 */
	class RouteHolder {
		TextView date;
		TextView time;
		TextView duration;
		TextView cost;
		TextView orderNumber;
		TextView scenicSpot;
		TextView orderState;
	}
}
