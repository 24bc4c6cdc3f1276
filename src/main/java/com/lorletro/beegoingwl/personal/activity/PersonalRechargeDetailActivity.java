/*
 * Shows the user's history of deposit payments and refund steps. Setting up the screen posts the
 * user id to user/depositDetails, and LoadDepositDetailsTask turns each returned record into one
 * to three list rows according to its status. No reply, a state other than "1", missing data, JSON
 * that won't parse or an empty row list all hide the list and show the empty text instead.
 */
package com.lorletro.beegoingwl.personal.activity;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.support.Validator;
import com.lorletro.beegoingwl.utilview.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalRechargeDetailActivity extends BaseActivity {

    private ListView detailList;
    private TextView emptyText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_recharge_detail;
    }

    @Override
    protected void initViews() {
        detailList = (ListView) findViewById(R.id.list_rechargedetail);
        emptyText = (TextView) findViewById(R.id.text_null);

    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListeners() {
        titleText.setText(R.string.personal_rechargedetail);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);

        // With userId 42 the body is {"userId":"42"}; the request starts as soon as the header is
        // set up.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"userId\":\"");
        sb.append(AppConfig.userId);
        sb.append("\"}");

        loadingDialog.show();
        // The loading dialog shown just above is dismissed at the end of onPostExecute on every
        // path.
        new LoadDepositDetailsTask().execute(sb.toString());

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
     * 加载押金缴纳、退还的历史明细
     */
    private class LoadDepositDetailsTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return HttpClient.postRequest("user/depositDetails", params[0].toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            if (o == null || "".equals(o) || "error".equals(o)) {
                ToastUtil.show(PersonalRechargeDetailActivity.this.getApplicationContext(), R.string.network_problem);
                detailList.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(o.toString());
                    String state = jsonObject.getString("state");
                    // Rows are built only when state is "1" and data is present and not JSON null;
                    // otherwise the server's msg is shown.
                    if ("1".equals(state) && !jsonObject.isNull("data")){

                        // getString returns the array's JSON text, which is parsed again into a
                        // JSONArray.
                        JSONArray detailArray = new JSONArray(jsonObject.getString("data"));
                        if (detailArray != null && detailArray.length() > 0) {
                            Map<String, String> item = null;
                            List<Map<String, String>> detailData = new ArrayList<Map<String, String>>();

                            JSONObject detail = null;
                            String status = null;

                            // Rows per record: status 30 gives a payTime row; 40 adds an
                            // applyBackDepositTime row before it; 50 also puts a backDepositTime
                            // row, which shows the amount, in front. A status-40 record therefore
                            // yields two rows, and any other status yields none.
                            for (int i=0; i<detailArray.length(); i++) {
                                detail = (JSONObject) detailArray.get(i);
                                // status 押金状态
                                status = detail.getString("status");

                                if ("30".equals(status)) {
                                    item = new HashMap<String, String>();
                                    // The times are epoch numbers read as long and formatted by
                                    // Validator.formatDateTime.
                                    item.put("time", Validator.formatDateTime(detail.getLong("payTime")));
                                    item.put("status", "");
                                    detailData.add(item);

                                } else if ("40".equals(status)) {
                                    item = new HashMap<String, String>();
                                    item.put("time", Validator.formatDateTime(detail.getLong("applyBackDepositTime")));
                                    item.put("status", "申请押金退还");
                                    detailData.add(item);

                                    item = new HashMap<String, String>();
                                    item.put("time", Validator.formatDateTime(detail.getLong("payTime")));
                                    item.put("status", "");
                                    detailData.add(item);

                                } else if ("50".equals(status)) {
                                    item = new HashMap<String, String>();
                                    item.put("time", Validator.formatDateTime(detail.getLong("backDepositTime")));
                                    item.put("status", "" + detail.getString("amount") + "");
                                    detailData.add(item);

                                    item = new HashMap<String, String>();
                                    item.put("time", Validator.formatDateTime(detail.getLong("applyBackDepositTime")));
                                    item.put("status", "申请押金退还");
                                    detailData.add(item);

                                    item = new HashMap<String, String>();
                                    item.put("time", Validator.formatDateTime(detail.getLong("payTime")));
                                    item.put("status", "");
                                    detailData.add(item);
                                }
                            }

                            // This can still be empty when no record has status 30, 40 or 50.
                            if (detailData != null && detailData.size() > 0) {
                                // SimpleAdapter copies each row's "time" and "status" into
                                // text_date and text_detail of adapter_recharge.
                                SimpleAdapter detailAdapter = new SimpleAdapter(PersonalRechargeDetailActivity.this,
                                        detailData, R.layout.adapter_recharge,
                                        new String[]{"time", "status"},
                                        new int[]{R.id.text_date, R.id.text_detail});
                                detailList.setAdapter(detailAdapter);
                            } else {
                                detailList.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }

                        } else {
                            detailList.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        String msg = jsonObject.getString("msg");
                        ToastUtil.show(PersonalRechargeDetailActivity.this.getApplicationContext(), msg);
                        detailList.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A parse error hides the list without a toast, unlike the other failure
                    // branches.
                    e.printStackTrace();
                    detailList.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }

            loadingDialog.dismiss();
        }
    }

}
