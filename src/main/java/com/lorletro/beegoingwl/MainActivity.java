/*
 * Shows the main screen with a personal-centre button and a share button in the inherited header,
 * routes their clicks, and asks for confirmation before leaving on back. While
 * AppConfig.needVersionCheck is true, initListeners starts VersionCheckTask. The task posts to
 * common/version through HttpClient on a worker thread. Back on the UI thread, it parses the
 * state/data JSON and compares the server's dotted version with the installed versionName. When
 * the server's version is newer, it hands the download URL to UpdateManager.
 */
package com.lorletro.beegoingwl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;

import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.main.activity.MainShareActivity;
import com.lorletro.beegoingwl.personal.activity.PersonalLoginActivity;
import com.lorletro.beegoingwl.personal.activity.PersonalMainActivity;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.support.UpdateManager;
import com.lorletro.beegoingwl.support.Validator;
import com.lorletro.beegoingwl.utilview.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
{
    /**
     * The exit confirmation currently shown, or null; kept so a repeated back press replaces the
     * old dialog instead of stacking a second one.
     */
    private AlertDialog alertDialog = null;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {}

    @Override
    protected void initData() {}

    @Override
    protected void initListeners()
    {
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setImageResource(R.mipmap.personal_center);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.mipmap.share);
        // 版本检测
        if (AppConfig.needVersionCheck)
        {
            new VersionCheckTask().execute();
        }
    }

    public void showExitDialog()
    {
        // Dismiss and forget any earlier dialog before building a new one, so only one
        // confirmation is ever on screen.
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }
        alertDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("提示：")
                .setMessage("您确定要退出蜜蜂出游吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Confirming is the only way this screen closes on back, because
                        // onBackPressed never calls the superclass.
                        alertDialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        alertDialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Back is routed to the confirmation dialog instead of the default behaviour, so the activity
     * stays open unless the user confirms.
     */
    @Override
    public void onBackPressed()
    {
		/*根据activity的返回规则转替用户的返回操作*/
        showExitDialog();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.page_right_btn:
                startActivity(new Intent(this, MainShareActivity.class));
                break;
            // Login state is judged by both the loggedIn flag and a non-empty userId; either one
            // missing sends the user to the login screen.
            case R.id.page_left_btn:
                // 已登录且用户ID有效时跳转到个人中心；否则跳转到登录界面
                if (AppConfig.loggedIn && Validator.isNotEmpty(AppConfig.userId))
                {
                    startActivity(new Intent(this, PersonalMainActivity.class));
                    // Only the personal-centre path gets the custom slide animation; the login
                    // screen opens with the default transition.
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_left);
                }
                else
                {
                    startActivity(new Intent(this, PersonalLoginActivity.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Raw AsyncTask: doInBackground runs the blocking request off the UI thread, and onPostExecute
     * runs on the UI thread, so it can show toasts and start UpdateManager.
     */
    private class VersionCheckTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            // An empty data string makes the form body "data=", and the request signature covers
            // only the time, token and userId.
            return HttpClient.postRequest("common/version", "");
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // "error" is HttpClient's result for I/O failure or a non-200 status, and "" comes
            // from an empty or unreadable body; all of these are skipped silently and leave the
            // flag set.
            if (result != null && !"".equals(result) && !"error".equals(result))
            {
                try
                {
                    JSONObject resultJson = new JSONObject(result.toString());
                    String code = resultJson.getString("state");
                    // The flag is cleared before state is inspected, so a reply with a state other
                    // than "1" also stops further checks after its message is shown.
                    AppConfig.needVersionCheck = false;
                    if ("1".equals(code))
                    {
                        JSONObject dataJson = new JSONObject(resultJson.getString("data"));
                        String version = dataJson.getString("version");
                        String downloadUrl = dataJson.getString("downloadUrl");
                        // 获取软件版本名称
                        PackageManager packageManager = MainActivity.this.getPackageManager();
                        try
                        {
                            String oldVersionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
                            // 进行版本名称比较
                            String[] oldVersionNumbers = oldVersionName.split("\\.");
                            String[] newVersionNumbers = version.split("\\.");
                            // Rule for compareResult: -1 means the shared leading parts are equal,
                            // 1 means the server is newer, and 0 means it is older. For example,
                            // installed 1.2 vs server 1.10 compares 2 < 10 numerically and gives
                            // 1; installed 1.2 vs server 1.2.1 ties on the prefix and the longer
                            // server version gives 1; installed 1.2.0 vs server 1.2 stays -1, so
                            // no update.
                            int compareResult = -1;
                            int size = (oldVersionNumbers.length < newVersionNumbers.length) ?
                                    oldVersionNumbers.length : newVersionNumbers.length;
                            for (int i = 0; i < size; i++)
                            {
                                // A non-numeric part such as "2-beta" throws
                                // NumberFormatException, which is caught below, and then no update
                                // prompt is shown.
                                int oldNumber = Integer.parseInt(oldVersionNumbers[i]);
                                int newNumber = Integer.parseInt(newVersionNumbers[i]);
                                if (newNumber > oldNumber)
                                {
                                    compareResult = 1;
                                    break;
                                }
                                if (newNumber < oldNumber)
                                {
                                    compareResult = 0;
                                    break;
                                }
                            }
                            if (-1 == compareResult && newVersionNumbers.length > oldVersionNumbers.length)
                            {
                                compareResult = 1;
                            }
                            if (1 == compareResult)
                            {
                                // The update flow starts only when the server's version is
                                // strictly newer than the installed one.
                                new UpdateManager(MainActivity.this, downloadUrl).checkUpdate();
                            }
                        }
                        catch (PackageManager.NameNotFoundException | NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // For any state other than "1", the server's msg text is shown as a toast.
                        String msg = resultJson.getString("msg");
                        ToastUtil.show(MainActivity.this.getApplicationContext(), msg);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
