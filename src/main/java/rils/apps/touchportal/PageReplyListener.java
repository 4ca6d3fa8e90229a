package rils.apps.touchportal;

import rils.apps.touchportal.services.ThreadGetPage;

/**
 * Listener of the page request: draws the page, or tells that the desktop refuses this device.
 */
class PageReplyListener implements ThreadGetPage.Listener {
    final MainActivity activity;

    PageReplyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(final String result) {
        if (result.contains("TPNotAllowedTP")) {
            activity.runOnUiThread(new PageRefusedMessage(this));
        } else {
            activity.runOnUiThread(() -> activity.showPage(result, false));
        }
    }

    @Override
    public void onPageFailed(int errorType) {
        activity.runOnUiThread(() -> activity.showNotConnected());
    }
}
