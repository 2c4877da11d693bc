/*
 * Shows a fixed contacts layout; onCreateView inflates it without attaching it to the container,
 * leaving that to the fragment manager.
 */
package com.briberix.speed.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briberix.speed.R;

public class ContactsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contacts_layout, container, false);
	}
}
