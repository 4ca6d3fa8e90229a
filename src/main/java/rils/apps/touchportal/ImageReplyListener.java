package rils.apps.touchportal;

import android.graphics.Point;

import rils.apps.touchportal.services.ThreadDownloadImage;

/**
 * Listener of an icon request: saves and shows the icon, or tells that the desktop refuses this
 * device.
 */
class ImageReplyListener implements ThreadDownloadImage.Listener {
    final MainActivity activity;

    ImageReplyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String result, String imageName, Point gridLocation) {
        if (result.contains("TPNotAllowedTP")) {
            activity.runOnUiThread(new ImageRefusedMessage(this));
        } else {
            activity.onImageReply(result);
        }
    }

    @Override
    public void onPageFailed(int errorType) {
        Logger.INSTANCE.logInfo("Image download failed: " + errorType);
    }
}
