/*
 * Lets a user report faults on a bike by entering its number and ticking rows in a six-row fault
 * list. On submit, onClick turns the ticked rows into a comma-separated list of codes and checks
 * the input. It then posts a JSON string to one of two endpoints, chosen by whether
 * AppConfig.currentOrder has status "10". The two AsyncTasks parse the reply, show a toast and, on
 * success, set RESULT_OK and finish. checkedStates is shared between the adapter, which changes it
 * on row clicks, and onClick, which reads it.
 */
package com.lorletro.beegoingwl.main.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.support.Validator;
import com.lorletro.beegoingwl.utilview.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加车辆故障
 *
 */
public class RepairAddActivity extends BaseActivity {
    private EditText editBikeNumber;
    private ListView repairTypeList;
    private Button submitButton;

    private EditText editOther;
    /**
     * Labels for the fault rows. Their length sets the adapter's row count, so checkedStates must
     * keep the same length, because both arrays are indexed by row position.
     */
    private String[] repairTypes = null;
    private LayoutInflater inflater = null;
    /**
     * Check state for each row, flipped by row clicks and read on submit. Being Boolean wrappers,
     * every slot must be filled before unboxing, which the initializer does with false.
     */
    private Boolean[] checkedStates = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_repair_add;
    }

    @Override
    protected void initViews() {
        editBikeNumber = (EditText) findViewById(R.id.edit_bikenumber);
        repairTypeList = (ListView) findViewById(R.id.list_repairtype);
        submitButton = (Button) findViewById(R.id.btn_submit);
        editOther = (EditText) findViewById(R.id.edit_oter);
    }

    @Override
    protected void initData() {
        // The adapter's getView uses this inflater to build rows, so it must be set before the
        // list draws.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The submit button is routed to this activity's onClick.
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void initListeners() {
        titleText.setText(R.string.main_bikerepair);

        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);

        // Six labels and six unchecked states. Row i is sent as fault code i+1.
        repairTypes = new String[]{"", "", "",
                "", "", ""};
        checkedStates = new Boolean[]{false, false, false, false, false, false};
        RepairTypeAdapter adapter = new RepairTypeAdapter();
        repairTypeList.setAdapter(adapter);

        // Status "10" marks an ongoing order. The bike number is then taken from that order and
        // locked, and submit goes to the renting endpoint.
        if (AppConfig.currentOrder != null && "10".equals(AppConfig.currentOrder.getStatus())) {
            editBikeNumber.setText(AppConfig.currentOrder.getBikeNbr());
            editBikeNumber.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // 拼接选中的故障类型编号（从1开始，逗号分隔）
                String type = "";
                // Example: if rows 0 and 2 are checked, type becomes "1,3," and then "1,3" after
                // trimming.
                for (int i = 0; i < checkedStates.length; i++) {
                    if (checkedStates[i]) {
                        type += (i + 1) + ",";
                    }
                }
                // Drops the trailing comma. This is skipped when nothing is checked, because
                // lastIndexOf would return -1 and substring would throw.
                if (!"".equals(type)) {
                    type = type.substring(0, type.lastIndexOf(","));
                }

                String remark = editOther.getText().toString().trim();
                String bikeNumber = editBikeNumber.getText().toString().trim();
                // Checks the bike number first, then that at least one fault is ticked. Each
                // failure shows a toast and returns before the loading dialog appears.
                if (!Validator.isNotEmpty(bikeNumber)) {
                    ToastUtil.showToast(this, "");
                    return;
                } else if (type == null || !Validator.isNotEmpty(type)) {
                    ToastUtil.showToast(this, "");
                    return;
                } else if (type == null || "".equals(type)) {
                    ToastUtil.showToast(this, "");
                    return;
                }
                if (!bikeNumber.contains("")) {
                    bikeNumber = "" + bikeNumber;
                }
                // Dismissed only at the end of either task's onPostExecute.
                loadingDialog.show();
                // Repeats the status check from initListeners to pick the endpoint. The remark
                // goes through JSONObject.quote so quotes or backslashes typed by the user keep
                // the JSON valid.
                if (AppConfig.currentOrder != null && "10".equals(AppConfig.currentOrder.getStatus())) {
                    String params = "{\"userId\":\"" + AppConfig.userId + "\",\"orderNbr\":\"" + AppConfig.currentOrder.getOrderNbr() + ""
                            + AppConfig.currentOrder.getBikeNbr() + "\",\"remark\":" + JSONObject.quote(remark) + ",\"repairCode\":\"" + type + "\"}";
                    new ReportRentingTask().execute(params);
                } else {
                    String params = "{\"userId\":\"" + AppConfig.userId + "" + bikeNumber + "\",\"remark\":" + JSONObject.quote(remark) + ",\"repairCode\":\"" + type + "\"}";
                    new ReportUnRentTask().execute(params);
                }
                break;
            // Closes without setting a result.
            case R.id.page_left_btn:
                finish();
                break;
        }
    }

    /**
     * 故障类型adapter
     *
     */
    private class RepairTypeAdapter extends BaseAdapter {

        /**
         * Rows come straight from repairTypes, and the item id is just the position.
         */
        @Override
        public int getCount() {
            return repairTypes.length;
        }

        @Override
        public Object getItem(int position) {
            return repairTypes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycles rows: a new view is inflated only when none is passed in, and its child
            // views are cached in a ViewHolder tag.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.adapter_repair, parent,
                        false);
                holder.label = (TextView) convertView
                        .findViewById(R.id.text_repairtype);
                holder.checkIcon = (ImageView) convertView
                        .findViewById(R.id.img_check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.label.setText(getItem(position).toString());
            holder.checkIcon.setImageResource(checkedStates[position] ? R.mipmap.check : R.mipmap.nocheck);
            final ViewHolder holderRef = holder;
            // A new listener is attached on every bind, so the captured position matches the row a
            // recycled view now shows. The click updates the icon directly rather than calling
            // notifyDataSetChanged, and flips checkedStates so onClick sees the change.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkedStates[position]) {
                        holderRef.checkIcon.setImageResource(R.mipmap.nocheck);
                    } else {
                        holderRef.checkIcon.setImageResource(R.mipmap.check);
                    }
                    checkedStates[position] = !checkedStates[position];
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView label;
            ImageView checkIcon;
        }

    }

    /**
     * 提交骑行中车辆故障异步
     *
     */
    private class ReportRentingTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            // Runs off the main thread. params[0] is the JSON string built in onClick.
            return HttpClient.postRequest("bike/reportRepair/renting",
                    params[0].toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result, an empty one or the literal "error" from HttpClient are all reported
            // as a network problem.
            if (result == null || "".equals(result)
                    || "error".equals(result)) {
                ToastUtil.showToast(RepairAddActivity.this, R.string.network_problem);
            } else {
                try {
                    JSONObject resultObject = new JSONObject(result.toString());
                    String state = resultObject.getString("state");
                    // State "1" means success: the server's data field is passed back to the
                    // caller as the "result" extra and the screen closes. Any other state shows
                    // the server's msg.
                    if ("1".equals(state)) {
                        ToastUtil.showToast(RepairAddActivity.this, "");
                        Intent intent = new Intent();
                        intent.putExtra("result", resultObject.getString("data"));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        String msg = resultObject.getString("msg");
                        ToastUtil.showToast(RepairAddActivity.this, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showToast(RepairAddActivity.this, R.string.network_problem);
                }
            }
            // Reached on every path through this method, so the dialog opened in onClick closes
            // once a reply is handled.
            loadingDialog.dismiss();
        }
    }

    /**
     * 提交未租赁车辆故障异步
     *
     */
    private class ReportUnRentTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            // Same flow as ReportRentingTask, for a bike with no ongoing order. On success it
            // returns the fixed string "success" instead of server data.
            return HttpClient.postRequest("bike/reportRepair/unRent",
                    params[0].toString());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result == null || "".equals(result)
                    || "error".equals(result)) {
                ToastUtil.showToast(RepairAddActivity.this, R.string.network_problem);
            } else {
                try {
                    JSONObject resultObject = new JSONObject(result.toString());
                    String state = resultObject.getString("state");
                    if ("1".equals(state)) {
                        ToastUtil.showToast(RepairAddActivity.this, "");
                        Intent intent = new Intent();
                        intent.putExtra("result", "success");
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        String msg = resultObject.getString("msg");
                        ToastUtil.showToast(RepairAddActivity.this, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showToast(RepairAddActivity.this, R.string.network_problem);
                }
            }
            loadingDialog.dismiss();
        }
    }
}
