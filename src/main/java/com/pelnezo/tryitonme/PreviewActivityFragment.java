/*
 * Fragment that only inflates the preview layout, without attaching it itself, because the
 * fragment manager adds the returned view.
 */
package com.pelnezo.tryitonme;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PreviewActivityFragment extends Fragment {

    public PreviewActivityFragment() {
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview2, container, false);
    }

}
