/*
 * Shows a static home page: the view inflates fragment_home_page without attaching it to the
 * container, and clicks are accepted but do nothing.
 */
package net.taltania.imifi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.taltania.imifi.R;

public class HomeFragment extends Fragment implements View.OnClickListener {
	@Override
	public void onClick(View view) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_page, container,
				false);
		return view;
	}
}
