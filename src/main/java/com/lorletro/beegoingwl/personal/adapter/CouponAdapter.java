/*
 * Shows a list of UserProfile entries as coupon rows, each with one TextView for the validity
 * period. getView reuses rows that the list hands back, and keeps each row's TextView in a holder
 * stored as the view tag. The start and end limit values are read as epoch numbers, formatted
 * through Validator, and cut down to their date parts.
 */
package com.lorletro.beegoingwl.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.personal.model.UserProfile;
import com.lorletro.beegoingwl.support.Validator;

import java.util.List;

public class CouponAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater = null;
	private List<UserProfile> items = null;

	/**
	 * The inflater is fetched once here and shared by every getView call; items is held by
	 * reference and not copied.
	 */
	public CouponAdapter(Context context, List<UserProfile> items) {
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
		final UserProfile couponInfo = (UserProfile) getItem(position);
		CouponHolder holder;
		// A new row is inflated only when there is no recycled view, and its holder is kept in the
		// tag so later reuse skips findViewById.
		if (null == convertView) {
			holder = new CouponHolder();
			convertView = inflater.inflate(R.layout.adapter_coupon, parent,
					false);
			holder.indate = (TextView) convertView
					.findViewById(R.id.text_indate);

			convertView.setTag(holder);
		} else {
			holder = (CouponHolder) convertView.getTag();
		}

		// Both limit strings must parse as longs, or NumberFormatException is thrown; each
		// formatted result must contain a space, or the substring call below gets a negative end
		// and throws.
		String startDate = Validator.formatDateTime(Long.parseLong(couponInfo.getLimitDateFrom()));
		String endDate = Validator.formatDateTime(Long.parseLong(couponInfo.getLimitDateTo()));

		// Date parts only (text before the first space, minus its last character)
		holder.indate.setText(startDate.substring(0, startDate.indexOf(" ") - 1)
				+ "" + endDate.substring(0, endDate.indexOf(" ") - 1));
		return convertView;
	}

	class CouponHolder {
		TextView indate;
	}
}
