/*
 * Shows a two-page sequence of title and body texts in one layout, moving through it with Next and
 * Previous buttons. Moving past either end hands control to the hosting activity through the
 * listener instead of changing page. The host context must implement the listener interface, or
 * attaching the fragment throws. The current page index is held in step and drawn by doStep into
 * the two text views that onCreateView looks up.
 */
package rils.apps.touchportal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class GetStartedMessagesFragment extends Fragment {

    private OnFragmentInteractionListener listener;
    private TextView titleTextview;
    private TextView messageTextview;
    /**
     * Index into stepContent of the page shown; the buttons only move it within 0 to size-1.
     */
    private int step = 0;
    /**
     * Filled in onViewCreated, so it is empty until the view has been created.
     */
    private ArrayList<GetStartedPage> stepContent = new ArrayList<>();

    public GetStartedMessagesFragment() {
        // Required empty public constructor
    }

    public static GetStartedMessagesFragment newInstance() {
        GetStartedMessagesFragment fragment = new GetStartedMessagesFragment();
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
        View view = inflater.inflate(R.layout.fragment_get_started_installation, container, false);
        titleTextview = view.findViewById(R.id.GetStarted_Installation_title_textview);
        messageTextview = view.findViewById(R.id.GetStarted_Installation_title_body_textview);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button next = view.findViewById(R.id.Btn_GetStared_Installation_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two pages, Next at step 0 moves to step 1, and Next at step 1 reports
                // completion to the host instead.
                if (step < (stepContent.size() - 1)) {
                    step++;
                    doStep();
                }
                else if (listener != null) {
                    listener.onNextOnFinishedMessages();
                }
            }
        });
        Button previous = view.findViewById(R.id.Btn_GetStared_Installation_previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of Next: Previous at step 0 leaves the sequence backwards through the
                // host rather than going below index 0.
                if (step > 0) {
                    step--;
                    doStep();
                }
                else if (listener != null) {
                    listener.onPreviousOnShowingMessages();
                }
            }
        });

        // Add order sets the page index: the installation text is page 0 and the burn-in text is
        // page 1.
        stepContent.add(new GetStartedPage(getString(R.string.GetStarted_Installation_title), getString(R.string.GetStarted_Installation_body)));
        stepContent.add(new GetStartedPage(getString(R.string.GetStarted_Messages_burnin_title), getString(R.string.GetStarted_Messages_burnin_body)));

        // Draws whichever step is current, so a setLastStep call made before this point opens on
        // page 1.
        doStep();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot receive the callbacks.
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
        // Cleared so that button clicks arriving after detach fire no callbacks.
        listener = null;
    }

    /**
     * Index 1 is the second and last of the two pages added in onViewCreated; this does not
     * redraw, so doStep must follow if the view is already showing.
     */
    public void setLastStep() {
        step = 1;
    }

    /**
     * The null checks skip drawing before onCreateView has found the views; step must be a valid
     * index into stepContent.
     */
    public void doStep() {
        if (titleTextview != null)
            titleTextview.setText(stepContent.get(step).title);
        if (messageTextview != null)
            messageTextview.setText(stepContent.get(step).message);
    }

    /**
     * Called when the user pages past the first or the last page.
     */
    public interface OnFragmentInteractionListener {
        void onPreviousOnShowingMessages();
        void onNextOnFinishedMessages();
    }

    /**
     * Title and body text of one page.
     */
    class GetStartedPage {
        public String title;
        public String message;

        public GetStartedPage(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }
}
