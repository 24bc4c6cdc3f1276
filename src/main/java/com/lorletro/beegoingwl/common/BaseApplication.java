/*
 * Sets up the whole application: it publishes itself through the static appContext and instance
 * fields, installs itself as default handler for uncaught exceptions on every thread, initialises
 * the smart lock service holder and configures crash reporting. Crash reports are uploaded only
 * from the main process, found by reading the process name from /proc and comparing it with the
 * package name.
 */
package com.lorletro.beegoingwl.common;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.SmartLockManager;
import com.lorletro.beegoingwl.main.bluetooth.smartlock.service.SmartLockServiceHolder;
import com.lorletro.beegoingwl.utilview.ToastUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class BaseApplication extends Application implements Thread.UncaughtExceptionHandler {
    public static Context appContext;
    private SmartLockManager smartLock = null;
    public static BaseApplication instance;

    /**
     * Returns the trimmed first line of /proc/<pid>/cmdline, or null on any failure; the reader is
     * closed in finally either way. trim also strips the NUL bytes that separate entries in
     * cmdline, since they are below the space character.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        BaseApplication.instance = this;
        // Every thread's uncaught exceptions now reach uncaughtException below unless caught
        // elsewhere.
        Thread.setDefaultUncaughtExceptionHandler(this);
        SmartLockServiceHolder.getInstance().init(getApplicationContext());

        Context context = appContext;
        String packageName = context.getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Upload is on when the process name equals the package name, so a secondary process named
        // "<package>:sub" does not upload; if the name could not be read (null), upload stays on.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Shows a notice, prints the exception text, then ends the process with status 0, so no
        // later handler runs.
        ToastUtil.show(getApplicationContext(), "抱歉，程序出现异常，即将关闭程序");
        System.out.println("uncaughtException" + ex.toString());
        System.exit(0);
    }
}
