/*
 * Collects a contact detail and a problem description, checks that neither is empty, and posts
 * them with AppConfig.phoneNumber to user/reportProblem on a background AsyncTask. The inherited
 * loadingDialog is shown while the request runs. onPostExecute runs on the main thread: it closes
 * the page with a thank-you toast when the reply's state is "1", and otherwise shows the server's
 * msg or a network error.
 */
package com.lorletro.beegoingwl.personal.activity;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.support.Validator;
import com.lorletro.beegoingwl.utilview.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈问题页面
 * 
 */
public class PersonalBackQuestionActivity extends BaseActivity {
	private EditText etConnection, etDetail; // 联系方式、反馈详情
	private Button btnSubmit; // 提交反馈

	@Override
	protected int getLayoutId() {
		return R.layout.activity_personal_back_question;
	}

	@Override
	protected void initViews() {
		etConnection = (EditText) findViewById(R.id.edit_connection);
		etDetail = (EditText) findViewById(R.id.edit_backdetail);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
	}

	@Override
	protected void initData() {
		btnSubmit.setOnClickListener(this);
	}

	@Override
	protected void initListeners() {
		titleText.setText(R.string.personal_questionback);
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.page_left_btn:
			finish();
			break;
		case R.id.btn_submit:
			String connection = etConnection.getText().toString().trim();
			String detail = etDetail.getText().toString().trim();
			if (!Validator.isNotEmpty(connection)) {
				ToastUtil.show(this, "请输入联系方式");
			} else if (!Validator.isNotEmpty(detail)) {
				ToastUtil.show(this, "请输入反馈内容");
			} else {
				loadingDialog.show();
				// 用户输入经过转义后再拼入JSON
				StringBuffer sb = new StringBuffer();
				// JSONObject.quote adds the surrounding quotes and escapes the text, so an input
				// of a"b is written as "a\"b". AppConfig.phoneNumber, by contrast, is appended
				// as-is between the literal quotes.
				sb.append("{\"phone\":\"").append(AppConfig.phoneNumber)
						.append("\",\"contact\":").append(JSONObject.quote(connection))
						.append(",\"problem\":").append(JSONObject.quote(detail))
						.append("}");
				new ReportProblemTask().execute(sb.toString());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 异步反馈问题任务
	 * 
	 */
	private class ReportProblemTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			// 创建一个Http请求
			return HttpClient.postRequest("user/reportProblem",
					params[0].toString());
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/** 此方法可以在主线程中更新UI **/
		@Override
		protected void onPostExecute(Object result) {
			// A null, empty or literal "error" result counts as a network failure. Any other text
			// must parse as a JSON object with a state key, or the JSONException is only printed.
			if (null != result && !"".equals(result) && !"error".equals(result)) {
				try {
					JSONObject json = new JSONObject(result.toString());
					if ("1".equals(json.getString("state"))) {
						ToastUtil.show(PersonalBackQuestionActivity.this,
								"谢谢您的反馈！我们会尽快处理的!");
						finish();
					} else {
						String msg = json.getString("msg");
						ToastUtil.show(PersonalBackQuestionActivity.this, msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				ToastUtil.show(PersonalBackQuestionActivity.this,
						R.string.network_problem);
			}
			// This sits after the try/catch, so the dialog closes on success, server refusal,
			// network failure and a JSON parse error alike.
			loadingDialog.dismiss();
		}
	}
}
