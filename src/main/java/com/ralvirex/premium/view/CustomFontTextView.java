/*
 * A TextView whose typeface is loaded from a font file in the app's assets under fonts/. The two
 * constructors that take attributes read the font name from the CustomFont styleable. The
 * one-argument constructor sets nothing, so that view keeps the default typeface until
 * setCustomFont is called.
 */
package com.ralvirex.premium.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralvirex.premium.R;

public class CustomFontTextView extends TextView {

	private String customFont;
	
	public CustomFontTextView(Context context) {
		super(context);
	}
	
	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		handleAttributes(context, attrs);
	}
	
	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		handleAttributes(context, attrs);
	}
	
	private void handleAttributes(Context context, AttributeSet attrs) {
		// Index 0 is the first attribute of the CustomFont styleable, and recycle in finally
		// releases the TypedArray even when reading it fails.
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFont, 0, 0);
		try {
			//Read the custom font attribute and set the typeface.
			setCustomFont(array.getString(0));
		} catch (Exception e) {
			customFont = null;
		} finally {
			array.recycle();
		}
	}
	
	public String getCustomFont() {
		return customFont;
	}
	public void setCustomFont(String customFont) {
		this.customFont = customFont;
		setCustomTypeFace();
	}
	
	private void setCustomTypeFace() {
		try {
			//If a custom font is provided, use the typeface factory to construct the 
			//typeface from the named asset.
			if (customFont != null && !customFont.equals("")) {
		        // For a name such as Bold.ttf the asset path is fonts/Bold.ttf; a null or empty
		        // name, or an asset that cannot be loaded, leaves the current typeface in place.
		        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), 
		        		String.format("fonts/%s", customFont));
		        setTypeface(tf);
			}
		}
		catch(Exception e) {}
	}
}
