/*
 * A side-menu row that shows a label and an icon and switches between two looks. setSelection
 * paints the app colour background with white text and the selected drawable; clearSelection
 * restores the white background, dark text and the normal drawable.
 */
package ma.itaxi.android.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ma.itaxi.android.R;

public class MenuItemView extends LinearLayout {

	private Context context;
	private View view;
	private RelativeLayout relative_item;
	private MyTextView txt;
	private ImageView img;
	private int normal, selected;

	public MenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		view = LayoutInflater.from(context).inflate(R.layout.view_menu_item, this);
		txt = (MyTextView) view.findViewById(R.id.txt_item);
		img = (ImageView) view.findViewById(R.id.img_menu);
		relative_item = (RelativeLayout) view.findViewById(R.id.relative_item);
		this.context = context;
	}

	/**
	 * Call this before either selection method, because both reuse the normal and selected
	 * resource ids stored here; the row starts with the normal icon and its background and text
	 * colour are left unchanged.
	 */
	public void setup(String menu, int normal, int selected) {
		this.normal = normal;
		this.selected = selected;
		txt.setText(menu);
		img.setImageResource(normal);

	}

	public void clearSelection() {
		 relative_item.setBackgroundColor(Color.WHITE);
		 txt.setTextColor(Color.parseColor("#3c3b3c"));
		 img .setImageResource(normal);
		 
	}

	public void setSelection() {
		 relative_item.setBackgroundColor(ContextCompat.getColor(context, R.color.colorApp));
		 txt.setTextColor(Color.WHITE);
		 img .setImageResource(selected);
	}

	public void setText(String text) {
		txt.setText(text);
	}
}
