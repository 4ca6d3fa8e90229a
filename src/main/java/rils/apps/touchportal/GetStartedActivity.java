/*
 * Runs the first-setup wizard by swapping one fragment at a time into R.id.container under a
 * single tag, driven by callbacks from the four step fragments. The path goes from the intro to
 * the messages and then to a network scan, and a manual address entry is reached through
 * onDoManualConnection. Both the scan and the manual entry step back to the last page of the
 * messages. The wizard ends in one of two ways: it stores the server address and port, clears the
 * first-install flag and finishes with RESULT_OK, or the intro cancels it with RESULT_CANCELED.
 */
package rils.apps.touchportal;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class GetStartedActivity extends AppCompatActivity implements GetStartedIntroFragment.OnFragmentInteractionListener, GetStartedMessagesFragment.OnFragmentInteractionListener, GetStartedIpPortInputFragment.OnFragmentInteractionListener, GetStartedScanFragment.OnFragmentInteractionListener {

    private static final String FRAGMENT_TAG = "GetStartedFragmentTag";

    /**
     * This is only assigned on step changes. After the activity is recreated it stays null until
     * the next change, because onCreate sets it only on a fresh start.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);

        // A recreated activity gets its step back from the fragment manager
        if (savedInstanceState == null) {
            currentFragment = GetStartedIntroFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, currentFragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onNextOnIntro() {
        // commitAllowingStateLoss lets a step change run even after the state has been saved, at
        // the cost of that change possibly not being restored.
        currentFragment = GetStartedMessagesFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, currentFragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCancelOnIntro() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onNextOnFinishedMessages() {
        currentFragment = GetStartedScanFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, currentFragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onPreviousOnShowingMessages() {
        currentFragment = GetStartedIntroFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, currentFragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Stores the address and whatever port the input step passed, adds the address to the history
     * and closes the wizard. Because apply() updates memory at once, the caller receiving
     * RESULT_OK already reads the new values.
     */
    @Override
    public void onFinishOnIp(String webAddress, String port) {
        // Clearing Settings_First_Install marks setup as done.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(Connection.PREF_IP_ADDRESS, webAddress)
                .putString(Connection.PREF_PORT, port)
                .putBoolean("Settings_First_Install", false)
                .apply();
        SettingsUtil.addIpToHistory(this, webAddress);
        Toast.makeText(this, R.string.GetStarted_finish_msg, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPreviousOnIp() {
        // setLastStep is called on the new instance before the transaction commits it, so it
        // applies to the page that is about to be shown.
        currentFragment = GetStartedMessagesFragment.newInstance();
        ((GetStartedMessagesFragment) currentFragment).setLastStep();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, currentFragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onPreviousOnScanning() {
        currentFragment = GetStartedMessagesFragment.newInstance();
        ((GetStartedMessagesFragment) currentFragment).setLastStep();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, currentFragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Finishes the same way as onFinishOnIp, but always with the first default port.
     */
    @Override
    public void onServerFound(String hostAddress) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(Connection.PREF_IP_ADDRESS, hostAddress)
                .putString(Connection.PREF_PORT, Connection.DEFAULT_PORT_ONE_STRING) // default port, the scan only yields the address
                .putBoolean("Settings_First_Install", false)
                .apply();
        SettingsUtil.addIpToHistory(this, hostAddress);
        Toast.makeText(this, R.string.GetStarted_finish_msg, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * This uses commit() rather than commitAllowingStateLoss, so it throws IllegalStateException
     * if it is called after the state has been saved.
     */
    @Override
    public void onDoManualConnection() {
        currentFragment = GetStartedIpPortInputFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, currentFragment, FRAGMENT_TAG)
                .commit();
    }
}
