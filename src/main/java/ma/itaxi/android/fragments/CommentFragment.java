/*
 * Lets the user send a comment about one trip. The trip id and a type string come from the
 * fragment arguments; the type picks the icon shown, and onResume sets the title and back icon of
 * the host MainActivity. Tapping OK sends the typed text and the stored user to
 * Services.sendComment in the background. On success a toast is shown and the fragment removes
 * itself and clears the back stack; otherwise an error toast is shown.
 */
package ma.itaxi.android.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyEditText;

public class CommentFragment extends Fragment implements View.OnClickListener {

	private MyEditText editComment;
	private ImageView imgVol;
	private String type;
	private int tripId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The fragment must be created with arguments that hold tripId and a non-null type,
		// because onViewCreated calls type.equals.
		tripId = getArguments().getInt("tripId");
		type = getArguments().getString("type");
		return inflater.inflate(R.layout.fragment_comment, container, false);
	}

	private void init(View view) {
		imgVol = (ImageView) view.findViewById(R.id.img_vol);
		editComment = (MyEditText) view.findViewById(R.id.edit_comment);
		view.findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		init(view);
		// Only the exact value FRAGMENT_TO_TERMINAL selects the "to" icon; any other type gets the
		// "from" icon.
		if (type.equals("FRAGMENT_TO_TERMINAL")) {
			imgVol.setImageDrawable(getResources().getDrawable(
					R.drawable.icone2_to));
		} else {
			imgVol.setImageDrawable(getResources().getDrawable(
					R.drawable.icone2_from));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getActivity() != null) {
			((MainActivity) getActivity())
					.setTitle(getString(R.string.title_comment));
			((MainActivity) getActivity()).showLeftIcon(R.drawable.retour_);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the OK button has this listener, so every click sends the comment.
		new CommentTask()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void closeFragments() {
		getActivity().getSupportFragmentManager().beginTransaction()
				.remove(this).commit();
		// With a null name and the inclusive flag, every back-stack entry is popped, not just the
		// one for this fragment.
		getFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private class CommentTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(),
					getString(R.string.frag_com_loading));
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			String comment = editComment.getEditableText().toString();
			User mUser = User.getStoredUser(getActivity());
			// With no stored user nothing is sent, and the task reports failure, which shows the
			// error toast.
			if (mUser != null) {
				return Services.sendComment(getActivity(), mUser, comment,
						tripId);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			if (result) {
				Utils.showToast(getActivity(),
						getString(R.string.msg_succes_global));
				closeFragments();
			} else {
				Utils.showToast(getActivity(),
						getString(R.string.msg_error_global));
			}
		}
	}
}
