/*
 * Shows the signed-in user's nickname and avatar and lets both be changed. The nickname row starts
 * MyinfoModifyActivity for a result and writes the returned name into the row. The avatar row asks
 * whether to use the camera or the gallery and requests the needed permissions through
 * PermissionGen. The photo utility then delivers the chosen file, which is previewed at once and
 * uploaded on a background thread. The permission callbacks and onActivityResult both rely on
 * mLqrPhotoSelectUtils, which onCreate creates, and on each request code reaching the right
 * handler.
 */
package com.drarolia.burn.activity.my;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseFragmentActivity;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.service.UserService;
import com.drarolia.burn.tool.LQRPhotoSelectUtils;
import com.drarolia.burn.tool.Waiter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

/**
 * Profile details, from the profile tab's avatar: the avatar (picked from the gallery or taken
 * with the camera, then uploaded) and the nickname (edited in MyinfoModifyActivity, which answers
 * with result code 4 and the new nickname in the Bundle "b").
 */
public class MyinfoActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Request code for the nickname screen. onActivityResult uses it to tell that result apart
     * from camera and gallery results, which all go to the photo utility.
     */
    private static final int REQUEST_NICKNAME = 1;
    /** Result code MyInfoModifyFragment answers a changed nickname with. */
    public static final int RESULT_NICKNAME = 4;

    LinearLayout topbar_back;
    TextView topbar_title;
    LinearLayout tr_myinfo_head;
    LinearLayout tr_myinfo_nickname;
    ImageView img_myinfo_head;
    TextView tv_myinfo_nickname;
    /**
     * Built in onCreate. The permission-success methods later use it to start the camera or
     * gallery, and onActivityResult uses it to finish the pick; its listener's onFinish then gets
     * the image file and its Uri.
     */
    private LQRPhotoSelectUtils mLqrPhotoSelectUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo);
        topbar_back = (LinearLayout) findViewById(R.id.topbar_back);
        topbar_title = (TextView) findViewById(R.id.topbar_title);
        tr_myinfo_head = (LinearLayout) findViewById(R.id.tr_myinfo_head);
        tr_myinfo_nickname = (LinearLayout) findViewById(R.id.tr_myinfo_nickname);
        img_myinfo_head = (ImageView) findViewById(R.id.img_myinfo_head);
        tv_myinfo_nickname = (TextView) findViewById(R.id.tv_myinfo_nickname);
        topbar_title.setText(getString(R.string.myinfo_title));

        topbar_back.setOnClickListener(this);
        tr_myinfo_head.setOnClickListener(this);
        tr_myinfo_nickname.setOnClickListener(this);

        UserInfo user = UserInfo.getInstance();
        // As on the profile tab: the account stands in for a missing nickname.
        if (user.getNickName() != null && user.getNickName().length() > 0) {
            tv_myinfo_nickname.setText(user.getNickName());
        } else {
            tv_myinfo_nickname.setText(user.getAccount());
        }
        showHead();

        mLqrPhotoSelectUtils = new LQRPhotoSelectUtils(this, new LQRPhotoSelectUtils.PhotoSelectListener() {
            @Override
            public void onFinish(File outputFile, Uri outputUri) {
                // The local image is previewed before the upload finishes; showHead in
                // onPostExecute later redraws from UserInfo and replaces this preview.
                Glide.with(MyinfoActivity.this).load(outputUri).into(img_myinfo_head);
                uploadFace(outputFile);
            }
        }, false);//不裁剪：系统裁剪界面并非每台设备都有，头像控件自己居中裁切
    }

    /**
     * Reads the avatar from UserInfo on each call, so a call after an upload shows whatever
     * UserInfo holds at that moment. A null or empty avatar falls back to the bundled image_user
     * drawable.
     */
    private void showHead() {
        String avatar = UserInfo.getInstance().getAvatar();
        if (avatar != null && avatar.length() > 0) {
            Glide.with(this).load(avatar).into(img_myinfo_head);
        } else {
            img_myinfo_head.setImageResource(R.drawable.image_user);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_back:
                finish();
                break;
            case R.id.tr_myinfo_head:
                showSettingFaceDialog();
                break;
            case R.id.tr_myinfo_nickname:
                Intent intent = new Intent(this, MyinfoModifyActivity.class);
                Bundle b = new Bundle();
                // The value "nickanme" is passed on unchanged by MyinfoModifyActivity to the
                // fragment as its modify type.
                b.putString("modifytype", "nickanme");
                intent.putExtra("b", b);
                startActivityForResult(intent, REQUEST_NICKNAME);
                break;
        }
    }

    private void showSettingFaceDialog() {
        String[] items = {getString(R.string.myinfo_head_album), getString(R.string.myinfo_head_camera)};
        new AlertDialog.Builder(this).setTitle(getString(R.string.myinfo_head_source)).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The request codes match the @PermissionSuccess/@PermissionFail methods below.
                if (item == 0) {
                    // Picking from the gallery asks for storage access only; taking a photo also
                    // asks for the camera.
                    PermissionGen.needPermission(MyinfoActivity.this, LQRPhotoSelectUtils.REQ_SELECT_PHOTO, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                } else {
                    PermissionGen.needPermission(MyinfoActivity.this, LQRPhotoSelectUtils.REQ_TAKE_PHOTO, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
                }
            }
        }).setNegativeButton(getString(R.string.myinfo_cancel), null).show();
    }

    /**
     * PermissionGen runs this only once every permission requested with REQ_TAKE_PHOTO is granted;
     * if any is denied, takePhotoDenied runs instead.
     */
    @PermissionSuccess(requestCode = LQRPhotoSelectUtils.REQ_TAKE_PHOTO)
    private void takePhoto() {
        mLqrPhotoSelectUtils.takePhoto();
    }

    @PermissionSuccess(requestCode = LQRPhotoSelectUtils.REQ_SELECT_PHOTO)
    private void selectPhoto() {
        mLqrPhotoSelectUtils.selectPhoto();
    }

    /**
     * A denial only shows a message; the avatar stays unchanged, and the dialog must be opened
     * again to retry.
     */
    @PermissionFail(requestCode = LQRPhotoSelectUtils.REQ_TAKE_PHOTO)
    private void takePhotoDenied() {
        Waiter.alertErrorMessage(getString(R.string.myinfo_permission_denied), this);
    }

    @PermissionFail(requestCode = LQRPhotoSelectUtils.REQ_SELECT_PHOTO)
    private void selectPhotoDenied() {
        Waiter.alertErrorMessage(getString(R.string.myinfo_permission_denied), this);
    }

    /** Uploads the new avatar; on success the profile tab redraws with the server's avatar URL. */
    private void uploadFace(final File file) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                Map<String, InputStream> files = new HashMap<String, InputStream>();
                try {
                    // A file that cannot be opened ends the task with -2, which onPostExecute
                    // treats like any other non-zero result: a failure alert.
                    files.put("avatar", new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return -2;
                }
                // The service gets an empty parameter map and the stream under the key "avatar".
                // Here a return of 0 means success; any other value, or null, means failure.
                return UserService.getInstance().doUpdateUserFace(new HashMap<String, Object>(), MyinfoActivity.this, getApplication(), files);
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != null && result == 0) {
                    SystemConfig.tokenchange_member = true;
                    Waiter.alertErrorMessage(getString(R.string.myinfo_head_done), MyinfoActivity.this);
                } else {
                    Waiter.alertErrorMessage(getString(R.string.myinfo_head_failed), MyinfoActivity.this);
                }
                // Runs after both outcomes; on failure it drops the unsent preview and goes back
                // to the stored avatar or the default image.
                showHead();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results reach the @PermissionSuccess and @PermissionFail methods only through
        // this call; super is not called.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NICKNAME) {
            // Any other result code, such as backing out of the modify screen, leaves the shown
            // nickname unchanged.
            if (resultCode == RESULT_NICKNAME && data != null) {
                tv_myinfo_nickname.setText(data.getBundleExtra("b").getString("nickname"));
            }
        } else {
            // Camera and gallery results go to the photo utility.
            mLqrPhotoSelectUtils.attachToActivityForResult(requestCode, resultCode, data);
        }
    }
}
