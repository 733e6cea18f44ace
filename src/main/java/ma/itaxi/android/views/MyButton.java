/*
 * A Button that loads a Roboto typeface from the app assets according to the integer at index 0 of
 * the fonts styleable: 1 picks Light, 3 picks Bold and any other value picks Regular, with 2 as
 * the default.
 */
package ma.itaxi.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import ma.itaxi.android.R;

/**
 * this is a custom Button for custom font
 */
public class MyButton extends Button {

	/**
	 * Static, so all instances share this one field, and each init overwrites it with the typeface
	 * it has just created.
	 */
	private static Typeface mTypeface;
	private int mTextStyle;

	public MyButton(Context context) {
		// Chains through the two- and three-argument constructors with null attributes, so
		// mTextStyle falls back to 2 and the font is Regular.
		this(context, null);
		init(context);
	}

	public MyButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.fonts);
		mTextStyle = attributes.getInteger(0, 2);
		init(context);
		attributes.recycle();
	}

	public MyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.fonts);
		mTextStyle = attributes.getInteger(0, 2);
		init(context);
		attributes.recycle();
	}

	private void init(Context context) {

		if (!isInEditMode()) {

			if (mTextStyle == 1) {
				mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
			}else if(mTextStyle == 3){
				mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
			}else {
				mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
			}
			setTypeface(mTypeface);
		}
	}

}
