package rils.apps.touchportal;

import rils.apps.touchportal.services.ThreadGetPage;

/**
 * Listener of the page request: draws the page, or tells that the desktop refuses this device.
 */
class MainActivity$14 implements ThreadGetPage.Listener {
    final MainActivity this$0;

    MainActivity$14(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onResult(final String result) {
        if (result.contains("TPNotAllowedTP")) {
            this$0.runOnUiThread(new MainActivity$14$1(this));
        } else {
            this$0.runOnUiThread(() -> this$0.showPage(result, false));
        }
    }

    @Override
    public void onPageFailed(int errorType) {
        this$0.runOnUiThread(() -> MainActivity.access$2500(this$0));
    }
}
