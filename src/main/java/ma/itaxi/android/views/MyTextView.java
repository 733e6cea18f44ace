/*
 * Label whose typeface comes from an XML attribute, resolved by getFont and cached in a static map
 * keyed by style name, so each font asset loads once per process and MyEditText shares it.
 */
package ma.itaxi.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

import ma.itaxi.android.R;

/**
 * this is a custom TextView for custom font. The font is set with setTypeface only, so getText()
 * keeps the plain String that screens compare with their labels.
 */
public class MyTextView extends TextView {

	/**
	 * Each font file is loaded once and shared by every view.
	 */
	private static final HashMap<String, Typeface> mTypefaces = new HashMap<String, Typeface>();

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode())
			setTypeface(getFont(context, attrs));
	}

	/**
	 * The font MyButton picks: attribute 0 of the fonts styleable, 1 gives Light, 3 gives Bold,
	 * and anything else, including the default 2, gives Regular.
	 */
	static Typeface getFont(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.fonts);
		int style = attributes.getInteger(0, 2);
		// The style is read before recycle, since the TypedArray must not be used after it goes
		// back to the pool.
		attributes.recycle();
		String name = style == 1 ? "Light" : style == 3 ? "Bold" : "Regular";
		Typeface typeface = mTypefaces.get(name);
		// A miss loads the asset, for example style 3 reads fonts/Roboto-Bold.ttf, and keeps it
		// for later views.
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-" + name + ".ttf");
			mTypefaces.put(name, typeface);
		}
		return typeface;
	}

}
