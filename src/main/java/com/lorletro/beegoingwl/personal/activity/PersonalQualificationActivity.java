/*
 * Collects an ID-card number and photos of both sides of the card, and uploads each photo as soon
 * as it is cropped. Tapping a side checks the number, stores the side in photoSide and offers the
 * camera or the gallery. Either answer comes back to onActivityResult as request 1 or 2, and each
 * of these starts the crop screen as request 3. The cropped bitmap is shown on the tapped view,
 * written under the cache directory and sent by UploadIdentityTask, which deletes the file and
 * stores the server's data string in AppConfig.userStatus. Submit moves on to
 * PersonalRechargeActivity only when that status equals "2".
 */
package com.lorletro.beegoingwl.personal.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorletro.beegoingwl.R;
import com.lorletro.beegoingwl.common.BaseActivity;
import com.lorletro.beegoingwl.support.AppConfig;
import com.lorletro.beegoingwl.support.BitmapEncoder;
import com.lorletro.beegoingwl.support.HttpClient;
import com.lorletro.beegoingwl.support.Validator;
import com.lorletro.beegoingwl.utilview.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalQualificationActivity extends BaseActivity {

    /**
     * Set by either dialog choice: the camera writes its photo here, while the gallery choice
     * creates an empty output_image.jpg here. It is deleted once the crop result arrives.
     */
    private File tempFile = null;
    /**
     * Only the gallery choice sets this; startCrop passes it to the crop screen as EXTRA_OUTPUT.
     */
    private Uri outputUri;                      //裁剪图片后的文件路径
    /**
     * 1 and 2 select the front and back branches in onActivityResult; any other value matches
     * neither branch.
     */
    private int photoSide = -1;                 //表示身份证照片是正面还是反面
    /**
     * Captured on every tap of a side or submit, and used to build the cached photo's file name.
     */
    private String idNumber;                    //身份证号码
    private EditText idNumberInput;             //身份证号码编辑框
    /**
     * Reset to null when writing the file fails, which is what the check after the write tests.
     */
    private String imagePath;                   //身份证照片存放在本地的路径
    private TextView faceText;                  //身份证正面图片
    private TextView backText;                  //身份证反面图片
    private Intent cropIntent = null;
    private Button submitButton;                //提交按钮

    /**
     * Starts the system crop action as request 3 with a 1:1 aspect and a 300x300 output. With
     * return-data set, the cropped bitmap comes back in the result's "data" extra, which case 3
     * reads.
     */
    private void startCrop(Uri uri) {
        cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(uri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 300);
        cropIntent.putExtra("outputY", 300);
        cropIntent.putExtra("return-data",true);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        startActivityForResult(cropIntent, 3);

    }

    /**
     * Decodes Base64 text with DEFAULT flags and writes the raw bytes to imagePath, replacing any
     * existing file. The finally closes the stream even when write throws, and the IOException
     * still reaches the caller.
     */
    public static void writeDecodedFile(String encodeStr, String imagePath) throws IOException {
        // Malformed Base64 makes decode throw IllegalArgumentException; the caller's catch
        // (Exception) also covers that case.
        byte [] data = Base64.decode(encodeStr, Base64.DEFAULT);
        FileOutputStream fos = new FileOutputStream(imagePath);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }


    /**
     * The positive button opens the camera (request 1) and the negative button opens the gallery
     * picker (request 2).
     */
    private void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("");
        builder.setPositiveButton("",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The camera photo goes to a new time-named file at the root of external
                        // storage. Keeping it in tempFile lets case 1 hand the same file to the
                        // crop screen.
                        tempFile = new File(Environment.getExternalStorageDirectory(), createImageFileName());
                        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                        startActivityForResult(takePhotoIntent, 1);
                    }
                }
        ).setNegativeButton("",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The gallery choice reuses a fixed file name, so any leftover file is
                        // deleted and an empty one created. Failures here are only printed, and
                        // the pick still starts.
                        tempFile = new File(Environment.getExternalStorageDirectory(), "output_image.jpg");
                        outputUri = Uri.fromFile(tempFile);
                        try {
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                            tempFile.createNewFile();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // The picked image's URI returns as the result's data, and case 2 forwards
                        // it to startCrop.
                        Intent pickPhoto = new Intent(Intent.ACTION_PICK, null);
                        pickPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        pickPhoto.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                        startActivityForResult(pickPhoto, 2);
                    }
                }
        ).create().show();
    }

    /**
     * Returns the current time formatted with the pattern, followed by ".jpg".
     */
    private String createImageFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("");
        return dateFormat.format(date) + ".jpg";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_qualification;
    }

    @Override
    protected void initViews() {
        idNumberInput = (EditText) findViewById(R.id.edit_idnumber);
        faceText = (TextView) findViewById(R.id.text_face);
        backText = (TextView) findViewById(R.id.text_back);
        submitButton = (Button) findViewById(R.id.btn_submit);
    }

    @Override
    protected void initData() {
        // The activity itself is the listener; onClick tells the two side views and submit apart
        // by view id.
        faceText.setOnClickListener(PersonalQualificationActivity.this);
        backText.setOnClickListener(PersonalQualificationActivity.this);

        submitButton.setOnClickListener(PersonalQualificationActivity.this);
    }

    @Override
    protected void initListeners() {
        // titleText, leftButton and rightButton are inherited from BaseActivity; only the left
        // header button is shown here.
        titleText.setText(R.string.personal_qualification);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // A cancelled camera shot (result not RESULT_OK) is ignored silently.
                if (tempFile != null && resultCode == RESULT_OK) {
                    startCrop(Uri.fromFile(tempFile));
                }
                break;
            case 2:
                // The gallery branch tests for returned data rather than the result code; when no
                // data comes back, the user gets a toast.
                if (data != null) {
                    startCrop(data.getData());
                } else {
                    ToastUtil.show(PersonalQualificationActivity.this.getApplicationContext(), "");
                }
                break;
            case 3:
                // Runs before the result is read: for the camera this removes the photo file, and
                // for the gallery it removes the placeholder file.
                if (tempFile != null) {
                    tempFile.delete();          //相机或相册的临时图片不留在公共存储上
                }
                if (data != null) {
                    // When the bitmap is missing, the step ends without a message and nothing is
                    // uploaded.
                    Bitmap photoBitmap = data.getParcelableExtra("data");
                    if (photoBitmap == null) {
                        break;
                    }

                    // writeDecodedFile decodes this string as Base64, so the encoder's output must
                    // be Base64 text.
                    String encodeStr = BitmapEncoder.encodeBitmap(photoBitmap);
                    String fileName = null;
                    // For example, an idNumber of X gives X-front.png for side 1 and X-back.png
                    // for side 2, both in the cache directory.
                    if (1 == photoSide) {
                        fileName = idNumber + "-front.png";
                    } else if (2 == photoSide) {
                        fileName = idNumber + "-back.png";
                    }

                    imagePath = new File(getCacheDir(), fileName).getPath();
                    try {
                        writeDecodedFile(encodeStr, imagePath);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        imagePath = null;
                    }
                    if (imagePath != null) {
                        // 显示裁剪后的图片
                        BitmapDrawable drawable = new BitmapDrawable(photoBitmap);
                        if (1 == photoSide) {
                            faceText.setText("");
                            faceText.setBackground(drawable);
                        } else if (2 == photoSide) {
                            backText.setText("");
                            backText.setBackground(drawable);
                        }
                        File file = new File(imagePath);
                        // Dismissed in UploadIdentityTask.onPostExecute on every path.
                        loadingDialog.show();
                        // The upload sends the number as it stands in the box now, while the file
                        // name uses idNumber as captured at the tap.
                        String id = idNumberInput.getText().toString().trim();
                        // Parameter order matters: doInBackground reads the id from index 0 and
                        // casts index 1 to File.
                        new UploadIdentityTask().execute(id, file);
                    } else {
                        Toast.makeText(this, "上传的文件路径出错", Toast.LENGTH_LONG).show();
                    }
                } else {
                    ToastUtil.show(PersonalQualificationActivity.this.getApplicationContext(), "");
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * All three buttons first check the number: an empty check, then a format check via Validator,
     * each with its own toast.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_face:
                idNumber = idNumberInput.getText().toString().trim();
                if (!Validator.isNotEmpty(idNumber)) {
                    ToastUtil.show(PersonalQualificationActivity.this, "");
                } else if (!Validator.isValidIdCard(idNumber)) {
                    ToastUtil.show(PersonalQualificationActivity.this, "");
                } else {
                    photoSide = 1;
                    showImageSourceDialog();
                }
                break;
            case R.id.text_back:
                idNumber = idNumberInput.getText().toString().trim();
                if (!Validator.isNotEmpty(idNumber)) {
                    ToastUtil.show(PersonalQualificationActivity.this, "");
                } else if (!Validator.isValidIdCard(idNumber)) {
                    ToastUtil.show(PersonalQualificationActivity.this, "");
                } else {
                    photoSide = 2;
                    showImageSourceDialog();
                }
                break;
            case R.id.btn_submit:
                idNumber = idNumberInput.getText().toString().trim();
                if (!Validator.isNotEmpty(idNumber)) {
                    ToastUtil.show(PersonalQualificationActivity.this, "");
                } else if (!Validator.isValidIdCard(idNumber)) {
                    ToastUtil.show(PersonalQualificationActivity.this, "");
                } else if ("2".equals(AppConfig.userStatus)){
                    Intent intent = new Intent(PersonalQualificationActivity.this, PersonalRechargeActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    ToastUtil.showWarning(PersonalQualificationActivity.this, "身份证正反面都要上传哦！");
                }
                break;
            case R.id.page_left_btn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * This is a raw AsyncTask, so its parameters arrive as Object[] holding the id string and the
     * photo File.
     */
    private class UploadIdentityTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // The finally deletes the local photo whether the upload returns or throws.
                return HttpClient.uploadFile("user/uploadUserIdentification", params[0].toString(), (File) params[1]);
            } finally {
                ((File) params[1]).delete();   //上传后删除本地的身份证照片
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            // A null, empty or "error" reply is reported as a network problem without parsing.
            if (o == null || "".equals(o) || "error".equals(o)) {
                ToastUtil.show(PersonalQualificationActivity.this, R.string.network_problem);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(o.toString());
                    String state = jsonObject.getString("state");
                    // State "1" is success, and its data string becomes userStatus, the value that
                    // submit compares with "2". Any other state shows the server's msg.
                    if ("1".equals(state)) {
                        AppConfig.userStatus = jsonObject.getString("data");
                        ToastUtil.show(PersonalQualificationActivity.this, "");
                    } else {
                        String msg = jsonObject.getString("msg");
                        ToastUtil.show(PersonalQualificationActivity.this, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show(PersonalQualificationActivity.this, R.string.network_problem);
                }
            }
            loadingDialog.dismiss();
        }
    }
}
