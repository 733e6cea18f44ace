/*
 * Two public entry points choose slide or fade animation resources, or 0 for none. Both hand off
 * to switchContent, which builds and commits one transaction.
 */
package ma.itaxi.android.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * Shows a fragment in a container under the given tag, which the screens use to find it again
 * with findFragmentByTag. The flags: replace swaps out what the container shows, while false adds
 * the fragment on top of a screen that stays alive and is notified later; addToBackStack lets back
 * return to the previous screen; animate slides (or, in the Fade form, fades) the change.
 */
public class FragmentsManager {

	public static void switchContentAnim(FragmentActivity activity, Fragment fragment, String tag,
			int containerId, boolean replace, boolean addToBackStack, boolean animate) {
		switchContent(activity, fragment, tag, containerId, replace, addToBackStack,
				animate ? android.R.anim.slide_in_left : 0, animate ? android.R.anim.slide_out_right : 0);
	}

	public static void switchContentAnimFade(FragmentActivity activity, Fragment fragment, String tag,
			int containerId, boolean replace, boolean addToBackStack, boolean animate) {
		switchContent(activity, fragment, tag, containerId, replace, addToBackStack,
				animate ? android.R.anim.fade_in : 0, animate ? android.R.anim.fade_out : 0);
	}

	/**
	 * Some calls come from replies and delayed runnables, so a gone or finishing activity is
	 * skipped and the state may already be saved.
	 */
	private static void switchContent(FragmentActivity activity, Fragment fragment, String tag,
			int containerId, boolean replace, boolean addToBackStack, int enter, int exit) {
		if (activity == null || activity.isFinishing())
			return;
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		// Called even with 0 for both, which leaves the change unanimated.
		transaction.setCustomAnimations(enter, exit);
		if (replace)
			transaction.replace(containerId, fragment, tag);
		else
			transaction.add(containerId, fragment, tag);
		if (addToBackStack)
			transaction.addToBackStack(tag);
		// Avoids the exception commit throws after onSaveInstanceState; the change may be lost if
		// the activity is then recreated.
		transaction.commitAllowingStateLoss();
	}
}
