/*
 * Inflates fragment_title and keeps its host as the listener while attached. ClickImport opens a
 * picker for ".txt" files and reports the chosen path to the host as one string.
 */
package example.lan.myapplication;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The screen after login: settings and group buttons and the list of messages. It also imports a
 * reply text file chosen in OpenFileDialog.
 */
public class TitleFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_title, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement this fragment's OnFragmentInteractionListener, or
        // attaching fails with a ClassCastException.
        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a file chosen after the fragment leaves its activity is not reported to
        // it.
        mListener = null;
    }

    // The chosen file's path reaches the activity behind this class's simple name.
    public void ClickImport() {
        OpenFileDialog.createDialog(getActivity(), new CallbackBundle() {
            @Override
            public void callback(Bundle out) {
                // The picker can outlive the attachment, hence the null check. The message carries
                // no separator, e.g. "TitleFragment/sdcard/a.txt".
                if (mListener != null)
                    mListener.onFragmentInteraction(TitleFragment.class.getSimpleName() + out.getString("path"));
            }
        }, ".txt").show();
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String uri);
    }
}
