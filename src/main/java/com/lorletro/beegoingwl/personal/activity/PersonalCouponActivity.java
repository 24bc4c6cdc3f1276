/*
 * Shows the signed-in user's coupons. initListeners sets the title bar, shows the loading dialog
 * and starts CouponListTask with a body built from AppConfig.userId, and the task posts it to
 * user/couponList off the main thread. onPostExecute turns each element of the reply's data array
 * into a UserProfile and hands the list to a new CouponAdapter. An empty array or a state other
 * than "1" hides the list and shows the textNull placeholder instead.
 */
package com.lorletro.beegoingwl.personal.activity;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.personal.adapter.CouponAdapter;
import com.lorletro.beegoingwl.personal.model.UserProfile;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.utilview.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券页面
 * 
 */
public class PersonalCouponActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ListView listCoupon; // 优惠券列表
	private CouponAdapter adapter = null; // 适配器
	private TextView textNull; // 空页面文字
	private List<UserProfile> coupons = null; // 优惠券列表

	@Override
	protected int getLayoutId() {
		return R.layout.activity_personal_coupon;
	}

	@Override
	protected void initViews() {
		listCoupon = (ListView) findViewById(R.id.list_coupon);
		textNull = (TextView) findViewById(R.id.text_null);
	}

	@Override
	protected void initData() {
		listCoupon.setOnItemClickListener(this);
	}

	@Override
	protected void initListeners() {
		titleText.setText(R.string.personal_coupon);
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.GONE);

		StringBuffer sb = new StringBuffer();
		// This produces {"userId":"<id>"}, with the id appended without escaping.
		sb.append("{\"userId\":\"").append(AppConfig.userId).append("\"}");
		loadingDialog.show();
		new CouponListTask().execute(sb.toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.page_left_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * 异步查询优惠券列表任务
	 * 
	 */
	private class CouponListTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			// 创建一个Http请求
			return HttpClient.postRequest("user/couponList",
					params[0].toString());
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/** 此方法可以在主线程中更新UI **/
		@Override
		protected void onPostExecute(Object result) {
			if (null != result && !"".equals(result) && !"error".equals(result)) {
				try {
					JSONObject json = new JSONObject(result.toString());
					if ("1".equals(json.getString("state"))) {
						coupons = new ArrayList<UserProfile>();
						// getString returns the data value as text, which is then parsed again as
						// an array. A missing data key throws JSONException, and the views are
						// then left as they were.
						JSONArray ja = new JSONArray(json.getString("data"));
						if (null != ja && ja.length() > 0) {
							for (int i = 0; i < ja.length(); i++) {
								UserProfile item = new UserProfile();
								JSONObject jo = (JSONObject) ja.get(i);
								item.setCouponAmount(jo.getString("couponAmount"));
								item.setCouponDuration(jo.getString("couponDuration"));
								item.setCouponType(jo.getString("couponType"));
								item.setLimitAmount(jo.getString("limitAmount"));
								item.setLimitDuration(jo.getString("limitDuration"));
								// The reply spells these keys limiteDateFrom and limiteDateTo,
								// which differ from the setter names.
								item.setLimitDateFrom(jo.getString("limiteDateFrom"));
								item.setLimitDateTo(jo.getString("limiteDateTo"));
								item.setUserId(jo.getString("userId"));
								coupons.add(item);
							}
							if (null != coupons && coupons.size() > 0) {
								adapter = new CouponAdapter(
										PersonalCouponActivity.this, coupons);
								listCoupon.setAdapter(adapter);
								textNull.setVisibility(View.GONE);
							} else {
								listCoupon.setVisibility(View.GONE);
								textNull.setVisibility(View.VISIBLE);
							}
						} else {
							// An empty data array ends up here, so the placeholder text replaces
							// the list.
							listCoupon.setVisibility(View.GONE);
							textNull.setVisibility(View.VISIBLE);
						}
					} else {
						String msg = json.getString("msg");
						// The server's msg is shown with the application context, and the
						// placeholder replaces the list just as for an empty result.
						ToastUtil.show(
								PersonalCouponActivity.this.getApplicationContext(),
								msg);
						listCoupon.setVisibility(View.GONE);
						textNull.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					// After a parse failure only the stack trace is printed; the list and
					// placeholder keep their earlier visibility.
					e.printStackTrace();
				}
			} else {
				ToastUtil.show(PersonalCouponActivity.this.getApplicationContext(),
						R.string.network_problem);
			}
			// This is reached after each branch above, including the network-failure toast, so the
			// dialog closes once the task's result has been handled.
			loadingDialog.dismiss();
		}
	}
}
