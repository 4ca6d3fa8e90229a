/*
 * Lets the user type the server's IPv4 address during setup and reports it to the host activity
 * through OnFragmentInteractionListener. The field is prefilled with the device's WiFi address
 * minus its last section. The finish button accepts only text matching Patterns.IP_ADDRESS and
 * passes it on with the first default port, and the cancel button asks the host to step back.
 */
package rils.apps.touchportal;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class GetStartedIpPortInputFragment extends Fragment {

    private EditText inputIp;
    /**
     * Set in onAttach and cleared in onDetach, which is why each click handler checks it for null.
     */
    private OnFragmentInteractionListener listener;

    public GetStartedIpPortInputFragment() {
        // Required empty public constructor
    }

    public static GetStartedIpPortInputFragment newInstance() {
        return new GetStartedIpPortInputFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_get_started_ipport, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.Btn_GetStared_Ip_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // inputIp is assigned further down in onViewCreated, before any click can arrive.
                String ipString = inputIp.getText().toString();
                // The prefilled text ends in a dot, so it fails this check until the last section
                // is typed.
                if (!Patterns.IP_ADDRESS.matcher(ipString).matches()) {
                    Toast.makeText(getContext(), R.string.GetStarted_invalid_ip, Toast.LENGTH_LONG).show();
                } else {
                    if (listener != null) {
                        // The port passed on is always the default, as the string "12134"; this
                        // screen has no port input.
                        listener.onFinishOnIp(ipString, ""+Connection.DEFAULT_PORT_ONE);
                    }
                }
            }
        });

        view.findViewById(R.id.Btn_GetStared_Ip_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPreviousOnIp();
                }
            }
        });

        inputIp = view.findViewById(R.id.GetStarted_Ip_address);

        // Prefill with the first three sections of the device's WiFi IP address
        String localIpFirstThreeSections = ToolUtil.getWifiIpAddress(getActivity());
        // Cuts at the last dot, so a.b.c.d becomes a.b.c. The next line puts the trailing dot
        // back, leaving the user to type only the final number.
        localIpFirstThreeSections = localIpFirstThreeSections.substring(0, localIpFirstThreeSections.lastIndexOf("."));
        localIpFirstThreeSections = localIpFirstThreeSections + ".";
        inputIp.setText(localIpFirstThreeSections);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFinishOnIp(String ip, String port);
        void onPreviousOnIp();
    }
}
