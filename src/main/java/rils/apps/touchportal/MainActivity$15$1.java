package rils.apps.touchportal;

class MainActivity$15$1 implements Runnable {
    final MainActivity$15 outer;

    MainActivity$15$1(MainActivity$15 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // This is the same as MainActivity$14$1 except for the title resource: it shows a message
        // with the app ID code, then calls access$2500.
        ToolUtil.showMessage(MainActivity.access$400(outer.this$0), outer.this$0.getString(2131493015),
                outer.this$0.getString(2131492964, SettingsUtil.getAppIdCode(MainActivity.access$400(outer.this$0))));
        MainActivity.access$2500(outer.this$0);
    }
}
