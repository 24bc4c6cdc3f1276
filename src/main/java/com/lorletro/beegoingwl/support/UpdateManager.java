/*
 * Runs an in-app update. checkUpdate asks the user first; on confirm, a progress dialog opens and
 * DownloadThread streams apkUrl into download/beego.apk on external storage. The thread reports
 * through progressHandler: message 1 refreshes the bar from the shared progress field, and message
 * 2, sent at end of stream, calls installApk. installApk opens the package installer only when the
 * archive has this app's package name and the same signatures as the installed app; otherwise it
 * deletes the file. Cancel sets a flag that the download loop checks after each chunk.
 */
package com.lorletro.beegoingwl.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.lorletro.beegoingwl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class UpdateManager {
    private Context context;
    private String apkUrl;
    private int progress;
    private String downloadDir;
    private boolean cancelled = false;
    private Dialog progressDialog;
    private ProgressBar progressBar;
    /**
     * The no-argument Handler uses the looper of the thread that constructs UpdateManager, so
     * progressBar updates and startActivity run there rather than on the download thread.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(progress);
                    break;
                case 2:
                    installApk();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Nothing happens until checkUpdate is called.
     */
    public UpdateManager(Context context, String apkUrl){
        this.context = context;
        this.apkUrl = apkUrl;
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.soft_update_title);
        builder.setMessage(R.string.soft_update_info);

        builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // showProgressDialog both shows the bar and starts the download.
                showProgressDialog();
            }
        });
        builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.soft_updating);
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
        builder.setView(v);
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The loop reads this flag only after writing a chunk. Once cancelled, it exits
                // without sending message 2, so the partial file is never installed.
                cancelled = true;
            }
        });

        progressDialog = builder.create();
        progressDialog.show();
        // progressBar is assigned before the thread starts, so message 1 always finds it.
        startDownload();
    }

    private void startDownload() {
        new DownloadThread().start();
    }

    private void installApk() {
        File apkFile = new File(downloadDir, "beego.apk");
        if (!apkFile.exists()) {
            return;
        }
        // On a mismatch the file is deleted and the installer is not opened.
        if (!hasMatchingSignature(apkFile)) {
            apkFile.delete();
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType( Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Returns true only if the archive parses, has at least one signature, carries this app's
     * package name, and its signature array equals the installed one element by element in the
     * same order. If this package is not found, it returns false.
     */
    private boolean hasMatchingSignature(File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void checkUpdate() {
        showUpdateDialog();
    }

    private class DownloadThread extends Thread {
        public void run() {
            try {
                // If external storage isn't mounted, nothing is downloaded and the dialog is
                // simply dismissed.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String sdcardDir = Environment.getExternalStorageDirectory() + "/";
                    downloadDir = sdcardDir + "download";

                    URL url = new URL(apkUrl);

                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("POST");
                    // Asking for an uncompressed body keeps getContentLength equal to the bytes
                    // read, which the percentage below depends on.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.connect();
                    // This is -1 when the server sends no length; progress then comes out
                    // negative, for example -102400 after 1024 bytes.
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();

                    File downDir = new File(downloadDir);
                    if (!downDir.exists()) {
                        // mkdir creates only the last directory level, and its result is not
                        // checked.
                        downDir.mkdir();
                    }
                    File apkFile = new File(downloadDir, "beego.apk");
                    FileOutputStream fos = new FileOutputStream(apkFile);

                    int downCount = 0;
                    int len = 1024;
                    byte[] buffer = new byte[len];
                    // Each pass reads up to 1024 bytes and posts progress. A read of -1 or 0 posts
                    // the install message and stops; any other read is written to the file.
                    do {
                        int numread = is.read(buffer);
                        // Math.max keeps the end-of-stream value -1 out of the total.
                        downCount += Math.max(numread, 0);
                        // Example: 2185 bytes read of a reported 4370 gives (2185 / 4370) * 100 = 50.
                        progress = (int)(((float)downCount / length) * 100);

                        progressHandler.sendEmptyMessage(1);
                        if (numread <= 0) {
                            progressHandler.sendEmptyMessage(2);
                            break;
                        }
                        fos.write(buffer, 0, numread);
                    }while (!cancelled);
                    fos.close();
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after normal end, cancellation or a caught URL or IO exception.
            progressDialog.dismiss();
        }
    }
}
