/*
 * Inflates fragment_login2 and nothing more; the host activity finds and wires its views.
 */
package example.lan.myapplication;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the views of fragment_login2; the activity looks them up and binds them.
 */
public class Login2Fragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login2, container, false);
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String uri);
    }
}
