/*
 * Shows the tutorial layout as a plain fragment, with no arguments, saved state or click handling.
 */
package com.talnovik.panobike.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnovik.panobike.R;

/**
 * The tutorial page behind the drawer's tutorial row.
 */
public class FragmentTutorial extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		return inflater.inflate(R.layout.fragment_tutorial, container, false);
	}
}
