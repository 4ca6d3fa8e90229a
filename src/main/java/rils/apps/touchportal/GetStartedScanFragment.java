/*
 * Scans the local Wi-Fi network for a server as soon as the view is created, then lets the user
 * finish with the one address found or fall back to manual setup. The Next button's label doubles
 * as its state: it stays disabled until the scan reports, then reads Finish or Manual, and the
 * click handler branches on that text. FindServerThread delivers results off the UI thread, so the
 * result handler posts its UI changes to the activity's UI thread and drops them once the fragment
 * is no longer added. The host must implement the listener interface.
 */
package rils.apps.touchportal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import rils.apps.touchportal.services.FindServerThread;

public class GetStartedScanFragment extends Fragment {

    private OnFragmentInteractionListener listener;
    /**
     * Both labels are set by the result handler and compared in the click handler, so the two uses
     * must match exactly.
     */
    private final String BUTTON_TEXT_FINISH = "Finish";
    private final String BUTTON_TEXT_MANUAL = "Manual";
    private Button btnNext;
    private ProgressBar loadingIcon;
    private TextView succesMessage;
    /**
     * Set only when exactly one server is found, and passed to onServerFound on Finish.
     */
    private String foundIp = "";

    public GetStartedScanFragment() {
        // Required empty public constructor
    }

    public static GetStartedScanFragment newInstance() {
        GetStartedScanFragment fragment = new GetStartedScanFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_get_started_scanning, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnNext = view.findViewById(R.id.Btn_GetStared_Scanning_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Manual is set when zero or several servers are found, and Finish when
                    // exactly one is found.
                    if (btnNext.getText().equals(BUTTON_TEXT_MANUAL))
                        listener.onDoManualConnection();
                    else if (btnNext.getText().equals(BUTTON_TEXT_FINISH))
                        listener.onServerFound(foundIp);
                }
            }
        });
        // Stays disabled until the scan result handler enables it.
        btnNext.setEnabled(false);

        Button previous = view.findViewById(R.id.Btn_GetStared_Scanning_previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPreviousOnScanning();
                }
            }
        });

        //setting up search service
        loadingIcon = view.findViewById(R.id.GetStarted_Loading);
        loadingIcon.setVisibility(View.VISIBLE);

        succesMessage = view.findViewById(R.id.GetStarted_scan_result_textview);
        succesMessage.setVisibility(View.GONE);

        // Reset so that a recreated view cannot finish with an address from an earlier scan.
        foundIp = "";

        startSearching();
    }

    private void startSearching() {
        // The scan starts from the device's own Wi-Fi address and uses the port configured in
        // Connection.
        String ownLocalIp = ToolUtil.getWifiIpAddress(getActivity());
        int portToScanOn = Connection.getConnectionPortOne(getActivity());
        // Without an address no thread starts, so the spinner stays visible and Next stays
        // disabled; only Previous remains usable.
        if (ownLocalIp != null && !ownLocalIp.isEmpty()) {
            FindServerThread findServerThread = new FindServerThread(ownLocalIp, portToScanOn, new FindServerThread.Listener() {
                @Override
                public void onResult(final ArrayList<String> ips) {
                    // Every address is logged, including when more than one is found.
                    for (String address : ips) {
                        Log.i("TP", "Touch Portal Server result server: " + address);
                    }
                    // getActivity is null once the fragment is detached, and the result is then
                    // dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Previous may have left this step while the result was on its way
                                if (!isAdded()) return;
                                btnNext.setEnabled(true);
                                loadingIcon.setVisibility(View.GONE);
                                // A list holding one address stores it in foundIp, and Finish
                                // hands it to the host.
                                if (ips.size() == 1) {
                                    btnNext.setText(BUTTON_TEXT_FINISH);
                                    foundIp = ips.get(0);
                                    succesMessage.setText(getString(R.string.GetStarted_scan_end_message_server_found));
                                } else if (ips.size() > 1) {
                                    // The fragment does not choose among several servers, so the
                                    // user is told and sent to manual setup.
                                    succesMessage.setText(getString(R.string.GetStarted_scan_end_message_too_many_found));
                                    ToolUtil.showMessage(getActivity(), getString(R.string.GetStarted_Scanning_too_many_servers_found_title), getString(R.string.GetStarted_Scanning_too_many_servers_found_body));
                                    btnNext.setText(BUTTON_TEXT_MANUAL);
                                } else { //empty
                                    // An empty list is the case where no server answered.
                                    if (getActivity() != null)
                                        succesMessage.setText(getString(R.string.GetStarted_scan_end_message_none_found));
                                    btnNext.setText(BUTTON_TEXT_MANUAL);
                                }
                                // The result text is shown in all three cases.
                                succesMessage.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
            // The scan runs on its own thread and reports once through onResult.
            findServerThread.start();
        } else {
            // could not find own address
            Crashlytics.log("Could not retrieve IP address from ToolUtil.getWifiIpAddress");
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks after detach fire no callbacks.
        listener = null;
    }

    /**
     * Callbacks for going back, choosing manual setup, or accepting the single found server.
     */
    public interface OnFragmentInteractionListener {
        void onPreviousOnScanning();
        void onDoManualConnection();
        void onServerFound(String ip);
    }
}
