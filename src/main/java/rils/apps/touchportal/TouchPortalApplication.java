package rils.apps.touchportal;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public class TouchPortalApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets up the Fresco image pipeline once, when the application process starts.
        Fresco.initialize(this);
    }
}
