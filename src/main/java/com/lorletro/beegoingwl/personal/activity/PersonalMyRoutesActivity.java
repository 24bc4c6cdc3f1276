/*
 * Lists the user's trips. On setup it posts the userId to user/orderList in RouteListTask. The
 * reply's data array becomes a list of OrderInfo shown through RouteHistoryAdapter. When the list
 * is empty, the server refuses or the network fails, the list is hidden and the empty-page text is
 * shown, or only a toast appears.
 */
package com.lorletro.beegoingwl.personal.activity;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.personal.adapter.RouteHistoryAdapter;
import com.lorletro.beegoingwl.personal.model.OrderInfo;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.utilview.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的行程页面
 */
public class PersonalMyRoutesActivity extends BaseActivity {

    private ListView listRoutes;              // 行程列表
    private TextView textNull;                // 空页面文字
    private List<OrderInfo> routes = null;    // 行程列表

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_my_routes;
    }

    @Override
    protected void initViews() {
        listRoutes = (ListView) findViewById(R.id.list_myroutes);
        textNull = (TextView) findViewById(R.id.text_null);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListeners() {
        titleText.setText("我的行程");
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);

        StringBuilder sb = new StringBuilder();
        // The body carries only the userId, for example {"userId":"42"}.
        sb.append("{\"userId\":\"").append(AppConfig.userId).append("\"}");
        // The dialog is dismissed at the end of onPostExecute on every path.
        loadingDialog.show();
        new RouteListTask().execute(sb.toString());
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

    /**
     * 异步查询行程列表任务
     */
    private class RouteListTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            // params[0] is the JSON body from initListeners.
            return HttpClient.postRequest("user/orderList", params[0].toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null, empty or "error" reply only toasts the network problem and leaves the views
            // as laid out.
            if (null != result && !"".equals(result) && !"error".equals(result)) {
                try {
                    JSONObject json = new JSONObject(result.toString());
                    // On state "1", the data field holds a JSON array given as a string and is
                    // parsed a second time.
                    if ("1".equals(json.getString("state"))) {
                        routes = new ArrayList<OrderInfo>();
                        JSONArray ja = new JSONArray(json.getString("data"));
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            OrderInfo item = new OrderInfo();
                            item.setOrderNbr(jo.getString("orderNbr"));
                            item.setAreaName(jo.getString("areaName"));
                            item.setStatusName(jo.getString("statusName"));
                            item.setRentDuration(jo.getString("rentDuration"));
                            // The server's amount becomes the order's cost, and orderTime is read
                            // as a long of milliseconds.
                            item.setCost(jo.getString("amount"));
                            item.setCreateTime(jo.getLong("orderTime"));
                            item.setStatus(jo.getString("status"));
                            routes.add(item);
                        }
                        // An empty array hides the list and shows the empty text instead of
                        // setting an empty adapter.
                        if (routes.size() > 0) {
                            listRoutes.setAdapter(new RouteHistoryAdapter(PersonalMyRoutesActivity.this, routes));
                            textNull.setVisibility(View.GONE);
                        } else {
                            listRoutes.setVisibility(View.GONE);
                            textNull.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The application context keeps the toast from holding on to this
                        // activity.
                        ToastUtil.show(PersonalMyRoutesActivity.this.getApplicationContext(), json.getString("msg"));
                        listRoutes.setVisibility(View.GONE);
                        textNull.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A missing key stops parsing and is only logged, and the list is not shown.
                    e.printStackTrace();
                }
            } else {
                ToastUtil.show(PersonalMyRoutesActivity.this.getApplicationContext(), R.string.network_problem);
            }
            loadingDialog.dismiss();
        }
    }
}
