/*
 * Wizard page with two buttons. onViewCreated wires them to the hosting activity, and onAttach
 * requires that activity to implement OnFragmentInteractionListener. A click reaches the listener
 * only while the fragment is attached, because onDetach clears the listener and each click handler
 * checks it for null.
 */
package rils.apps.touchportal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * First step of the setup wizard: Next goes on to the messages, Cancel leaves the wizard.
 */
public class GetStartedIntroFragment extends Fragment {

    private OnFragmentInteractionListener listener;

    public GetStartedIntroFragment() {
        // Required empty public constructor
    }

    /**
     * No arguments are set, so this factory is the same as the empty constructor, which the
     * framework also uses when it recreates the fragment.
     */
    public static GetStartedIntroFragment newInstance() {
        return new GetStartedIntroFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_get_started_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.Btn_GetStared_Intro_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNextOnIntro();
                }
            }
        });
        view.findViewById(R.id.Btn_GetStared_Intro_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelOnIntro();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time with a RuntimeException when the host can't receive the clicks,
        // rather than leaving buttons that silently do nothing.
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
        // Drops the host reference once detached, so it isn't kept reachable; from then on both
        // click handlers do nothing.
        listener = null;
    }

    public interface OnFragmentInteractionListener {
        void onNextOnIntro();
        void onCancelOnIntro();
    }
}
