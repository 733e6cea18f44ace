/*
 * A custom title bar with a left icon, a right icon and a title, inflated from view_action_bar
 * into this layout; taps on either icon go to the one registered OnBarClickListener. Icon changes
 * are posted through the hosting Activity's runOnUiThread, so the constructor's context must be an
 * Activity. leftId and rightId track which drawable each side currently shows, and they are 0 once
 * that side is hidden.
 */
package ma.itaxi.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ma.itaxi.android.R;

public class ActionBarView extends LinearLayout implements View.OnClickListener {

	private Context mContext;
	private View view;
	private OnBarClickListener mListenerClick;
	private ImageView left, right;
	private MyTextView title;
	private int leftId,rightId;

	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		view = LayoutInflater.from(mContext).inflate(R.layout.view_action_bar, this);
		left = (ImageView) view.findViewById(R.id.left);
		right = (ImageView) view.findViewById(R.id.right);
		title = (MyTextView) view.findViewById(R.id.title);
		// Click listeners are not attached in the layout editor preview, so clicks reach onClick
		// only on a running device.
		if (!isInEditMode()) {
			left.setOnClickListener(this);
			right.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// With no listener registered, taps on both icons are ignored.
		if(mListenerClick != null){
			if(v.getId() == left.getId()) mListenerClick.onLeftButtonClicked(v);
			else if(v.getId() == right.getId()) mListenerClick.onRightButtonClicked(v);
		}
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void hideLeftIcon() {
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				leftId = 0;
				left.setVisibility(GONE);
			}
		});
	}
	public void hideRightIcon() {
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rightId = 0;
				right.setVisibility(GONE);
			}
		});
	}
	/**
	 * Returns the new id only after the posted runnable has run; runOnUiThread runs it at once on
	 * the UI thread, but later when the icon was set from another thread.
	 */
	public int getLeftIcon() {
		return leftId;
	}

	public void setLeftIcon(final int resID) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				leftId = resID;
				left.setImageDrawable(mContext.getResources().getDrawable(resID));
				left.setVisibility(VISIBLE);
			}
		});
		
	}
	public int getRightIcon() {
		return rightId;
	}

	public void setRightIcon(final int resID) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rightId = resID;
				right.setImageDrawable(mContext.getResources().getDrawable(resID));
				right.setVisibility(VISIBLE);
			}
		});
		
	}

	public interface OnBarClickListener {
		void onLeftButtonClicked(View v);
		void onRightButtonClicked(View v);
	}

	public void setOnBarClickListener(OnBarClickListener listener){
		mListenerClick=listener;
	}
	
	
}
