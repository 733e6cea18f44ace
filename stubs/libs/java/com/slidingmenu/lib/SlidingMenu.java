// Stand-in for the SlidingMenu library: a frame around the activity's content with a menu behind it that shows when the content moves aside.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout menu, content;
	private int mode, shadowWidth, behindOffset, touchModeAbove;
	private float fadeDegree;
	private boolean menuShowing;

	public SlidingMenu(Context context) {
		super(context);
		menu = new FrameLayout(context);
		menu.setVisibility(View.GONE);
		content = new FrameLayout(context);
		addView(menu);
		addView(content);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setShadowWidth(int pixels) {
		shadowWidth = pixels;
	}

	public void setBehindOffset(int pixels) {
		behindOffset = pixels;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	/** Moves the views of the activity's content frame into this one and puts this one in their place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup frame = activity.findViewById(android.R.id.content);
		while (frame.getChildCount() > 0) {
			View child = frame.getChildAt(0);
			frame.removeViewAt(0);
			content.addView(child);
		}
		frame.addView(this);
	}

	public void setMenu(int layoutResId) {
		menu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, menu);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/** Shows the menu and moves the content aside, leaving behindOffset pixels of it on screen. */
	public void showMenu() {
		// Moves at once. setMode, setShadowWidth, setFadeDegree and setTouchModeAbove only store
		// their values here, whereas the real SlidingMenu animates the slide, draws the shadow and
		// fade, and opens on a swipe.
		menuShowing = true;
		menu.setVisibility(View.VISIBLE);
		content.setTranslationX(Math.max(0, getWidth() - behindOffset));
	}

	public void showContent() {
		menuShowing = false;
		menu.setVisibility(View.GONE);
		content.setTranslationX(0);
	}

	public void toggle() {
		if (menuShowing)
			showContent();
		else
			showMenu();
	}
}
