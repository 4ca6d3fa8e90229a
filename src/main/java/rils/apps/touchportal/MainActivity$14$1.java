package rils.apps.touchportal;

class MainActivity$14$1 implements Runnable {
    final MainActivity$14 outer;

    MainActivity$14$1(MainActivity$14 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // This shows a message built from string resources and the app ID code, then calls
        // access$2500 on the outer activity.
        ToolUtil.showMessage(MainActivity.access$400(outer.this$0), outer.this$0.getString(2131493014),
                outer.this$0.getString(2131492964, SettingsUtil.getAppIdCode(MainActivity.access$400(outer.this$0))));
        MainActivity.access$2500(outer.this$0);
    }
}
