/*
 * Posted to the UI thread by ImageReplyListener when the desktop refuses an icon request: it shows
 * this device's app id code in a dialog, then puts MainActivity into its not-connected state.
 */
package rils.apps.touchportal;

class ImageRefusedMessage implements Runnable {
    final ImageReplyListener listener;

    ImageRefusedMessage(ImageReplyListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // As PageRefusedMessage, under the title of a refused image.
        ToolUtil.showMessage(listener.activity, listener.activity.getString(2131493015),
                listener.activity.getString(2131492964, SettingsUtil.getAppIdCode(listener.activity)));
        listener.activity.showNotConnected();
    }
}
