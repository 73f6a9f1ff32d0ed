/*
 * Takes a photo or picks one from the gallery, optionally runs a square crop, and hands the
 * resulting file to PhotoSelectListener. takePhoto or selectPhoto starts an activity for a result.
 * The host page must forward onActivityResult to attachToActivityForResult, which either reports
 * at once or starts the crop and reports when the crop returns. The files and Uri chosen when a
 * request starts are kept in fields and read back when its result arrives, so the same instance
 * has to receive that result.
 */
package com.drarolia.burn.tool;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 拍照或从相册选图（可裁剪），结果通过 PhotoSelectListener 返回。
 *                页面需在 onActivityResult 中调用 attachToActivityForResult
 * </pre>
 */
public class LQRPhotoSelectUtils {

    /**
     * These codes tell the three results apart in attachToActivityForResult, so the host Activity
     * must not use them for its own requests.
     */
    public static final int REQ_TAKE_PHOTO = 10001;
    public static final int REQ_SELECT_PHOTO = 10002;
    public static final int REQ_ZOOM_PHOTO = 10003;

    /**
     * This must equal the authority of the FileProvider declared for the app, or getUriForFile
     * throws.
     */
    private static final String AUTHORITY = "com.drarolia.burn.fileprovider";

    private Activity mActivity;
    private PhotoSelectListener mListener;
    private boolean mShouldCrop;

    /** 拍照写入的文件 */
    private File mInputFile;
    /**
     * The Uri given to the camera for mInputFile; from Android 7.0 it is a content Uri, and the
     * crop step reuses it.
     */
    private Uri mInputUri;
    /** 裁剪结果写入的文件 */
    private File mOutputFile;

    public interface PhotoSelectListener {
        void onFinish(File outputFile, Uri outputUri);
    }

    /**
     * @param shouldCrop true 裁剪，false 不裁剪
     */
    public LQRPhotoSelectUtils(Activity activity, PhotoSelectListener listener, boolean shouldCrop) {
        mActivity = activity;
        mListener = listener;
        mShouldCrop = shouldCrop;
    }

    /**
     * 拍照，照片写入应用的图片目录
     */
    public void takePhoto() {
        // The camera writes straight to EXTRA_OUTPUT and returns no path, so the target file is
        // chosen and remembered before the request starts.
        mInputFile = newImageFile("photo_");
        mInputUri = shareUri(mInputFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mInputUri);
        // These grants let the camera app write through the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.startActivityForResult(intent, REQ_TAKE_PHOTO);
    }

    /**
     * 从相册选一张图片
     */
    public void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        mActivity.startActivityForResult(intent, REQ_SELECT_PHOTO);
    }

    /**
     * 处理拍照、选图、裁剪的返回；取消时不回调
     */
    public void attachToActivityForResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results stop here without calling the listener, so a cancel produces
        // no callback.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQ_TAKE_PHOTO:
                if (mShouldCrop) {
                    zoomPhoto(mInputUri);
                } else {
                    // Without a crop, the camera's file is the result, reported as a file Uri even
                    // when a content Uri was given to the camera.
                    mListener.onFinish(mInputFile, Uri.fromFile(mInputFile));
                }
                break;
            case REQ_SELECT_PHOTO:
                // Some pickers return no data, and then nothing is reported.
                if (data == null || data.getData() == null) {
                    return;
                }
                if (mShouldCrop) {
                    zoomPhoto(data.getData());
                } else {
                    // 复制到应用目录，得到一个可用的文件
                    File file = copyToFile(data.getData());
                    // copyToFile returns null on read or write errors, and then no result is
                    // reported.
                    if (file != null) {
                        mListener.onFinish(file, Uri.fromFile(file));
                    }
                }
                break;
            case REQ_ZOOM_PHOTO:
                // zoomPhoto set mOutputFile before starting the crop, so it names the cropped
                // image here.
                mListener.onFinish(mOutputFile, Uri.fromFile(mOutputFile));
                break;
        }
    }

    /**
     * 调用系统裁剪，1:1，结果写入 mOutputFile
     */
    private void zoomPhoto(Uri inputUri) {
        mOutputFile = newImageFile("crop_");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(inputUri, "image/*");
        // These extras ask the system crop screen for a 1:1 crop scaled to 800 by 800.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 800);
        intent.putExtra("outputY", 800);
        intent.putExtra("scale", true);
        // return-data false makes the crop write to EXTRA_OUTPUT rather than return a bitmap in
        // the result Intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, shareUri(mOutputFile));
        intent.putExtra("outputFormat", "JPEG");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.startActivityForResult(intent, REQ_ZOOM_PHOTO);
    }

    private File newImageFile(String prefix) {
        // getExternalFilesDir returns null when external storage is unavailable, so the app's
        // cache directory is used instead.
        File dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = mActivity.getCacheDir();
        }
        dir.mkdirs();
        // The current time in milliseconds keeps names distinct between calls, e.g. prefix crop_
        // gives crop_, then the millis, then .jpg.
        return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
    }

    /**
     * 交给其它应用写入的地址：7.0 起用 FileProvider
     */
    private Uri shareUri(File file) {
        // From Android 7.0, passing a file Uri to another app throws FileUriExposedException, so a
        // FileProvider content Uri is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(mActivity, AUTHORITY, file);
        }
        return Uri.fromFile(file);
    }

    private File copyToFile(Uri uri) {
        File file = newImageFile("select_");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = mActivity.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The finally block still closes both streams before this value is returned.
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Null is skipped, so this also works for streams that were never opened.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
