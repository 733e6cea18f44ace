/*
 * Shows the bundled terms page in a WebView. On each resume it sets the host activity's title and
 * toolbar icons for this screen: a back icon on the left and none on the right.
 */
package ma.itaxi.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;

/**
 * The terms of use, read-only, from the menu. The onboarding step that accepts them is
 * CGUFragment.
 */
public class ConditionsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_conditions, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The same bundled page as CGUFragment's dialog.
		((WebView) view.findViewById(R.id.webview)).loadUrl("file:///android_asset/terms.html");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			((MainActivity) getActivity()).setTitle(getString(R.string.menu_cgu));
			((MainActivity) getActivity()).showLeftIcon(R.drawable.retour);
			((MainActivity) getActivity()).showRightIcon(0);
		}
	}
}
