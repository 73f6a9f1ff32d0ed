/*
 * Stand-in for ShareSDK's OnekeyShare, which ships as source with the ShareSDK download and is served
 * by no registry. It shares for real through Android's ACTION_SEND chooser: the image at the given
 * path goes out as image/* through the app's FileProvider ("<package>.fileprovider").
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class OnekeyShare {

    private String imagePath;

    public void disableSSOWhenAuthorize() {
        // The chooser hands the image to another app and signs in to no platform, so there is no
        // SSO sign-in to turn off
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * The real OnekeyShare shows ShareSDK's own platform panel. This stub opens the system chooser
     * instead.
     */
    public void show(Context context) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(imagePath));
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
