package rils.apps.touchportal;

import android.graphics.Point;

import rils.apps.touchportal.services.ThreadDownloadImage;

/**
 * Listener of an icon request: saves and shows the icon, or tells that the desktop refuses this
 * device.
 */
class MainActivity$15 implements ThreadDownloadImage.Listener {
    final MainActivity this$0;

    MainActivity$15(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onResult(String result, String imageName, Point gridLocation) {
        if (result.contains("TPNotAllowedTP")) {
            this$0.runOnUiThread(new MainActivity$15$1(this));
        } else {
            this$0.onImageReply(result);
        }
    }

    @Override
    public void onPageFailed(int errorType) {
        Logger.INSTANCE.logInfo("Image download failed: " + errorType);
    }
}
