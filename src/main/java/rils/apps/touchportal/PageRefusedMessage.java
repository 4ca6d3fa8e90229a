package rils.apps.touchportal;

class PageRefusedMessage implements Runnable {
    final PageReplyListener listener;

    PageRefusedMessage(PageReplyListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The desktop refuses this device: tell the user its app id code, then stop trying.
        ToolUtil.showMessage(listener.activity, listener.activity.getString(2131493014),
                listener.activity.getString(2131492964, SettingsUtil.getAppIdCode(listener.activity)));
        listener.activity.showNotConnected();
    }
}
