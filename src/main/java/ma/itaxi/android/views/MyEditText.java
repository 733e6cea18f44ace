/*
 * Text field that, outside the layout editor, takes its font from its XML attributes through the
 * shared MyTextView.getFont cache.
 */
package ma.itaxi.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * this is a custom EditText for custom font, chosen as MyTextView chooses it.
 */
public class MyEditText extends EditText {

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode())
			setTypeface(MyTextView.getFont(context, attrs));
	}

}
