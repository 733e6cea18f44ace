/*
 * Shows an editable comment box, prefilled from the main activity's trip options, and hands the
 * edited text back through OnValueDialogCloseListener when the user confirms. Cancel closes the
 * dialog without reporting anything. init runs from onCreate after setContentView, so the views it
 * looks up exist by then.
 */
package ma.itaxi.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.views.MyButton;
import ma.itaxi.android.views.MyEditText;

/**
 * This class is used to display the comment dialog
 */
public class CommentDialog extends Dialog {
	private MyButton btn_confirm, btn_cancel;
	private MyEditText editText_comment;
	private Context context;
	OnValueDialogCloseListener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_option_comment);
		init();
	}

	public void init() {

		btn_confirm = (MyButton) findViewById(R.id.btn_confirm);
		btn_cancel = (MyButton) findViewById(R.id.btn_cancel);
		editText_comment = (MyEditText) findViewById(R.id.editText_comment);

		MainActivity main = (MainActivity) MainActivity.main;
		if (main != null) {
			// Prefills only when the static main activity reference is set; appending "" turns the
			// comment into text for setText.
			editText_comment.setText(main.getTripOptions().getComment()+"");
		}

		btn_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Calls mListener directly, so setOnCloseListener must be called before the user
				// can confirm. The text is passed on unchecked, including when it is empty.
				mListener.onDialogClose(editText_comment.getText().toString());
				dismiss();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	public CommentDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public void setOnCloseListener(OnValueDialogCloseListener listener) {
		mListener = listener;
	}

	public interface OnValueDialogCloseListener {
		void onDialogClose(String value);
	}

}
