/*
 * A TextView that hides itself as it is built: every constructor sets its visibility to GONE, and
 * both branches of the budget flavour check do the same, so the view is never shown in any build
 * flavour.
 */
package ma.itaxi.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ma.itaxi.android.BuildConfig;
import ma.itaxi.android.R;

public class TextViewTest extends TextView {

	private Context context;
	private int mTextStyle;

	public TextViewTest(Context context) {
		super(context);
		if(BuildConfig.FLAVOR.equals("budget"))
			setVisibility(View.GONE);
		else
			setVisibility(View.GONE);

	}

	public TextViewTest(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(BuildConfig.FLAVOR.equals("budget"))
			setVisibility(View.GONE);
		else
			setVisibility(View.GONE);
	}

	public TextViewTest(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only this constructor reads the fonts styleable, taking 2 when the attribute is absent,
		// and it recycles the TypedArray after use.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.fonts);
		mTextStyle = attributes.getInteger(0, 2);
		if(BuildConfig.FLAVOR.equals("budget"))
			setVisibility(View.GONE);
		else
			setVisibility(View.GONE);
		attributes.recycle(); 
	}

}
