/*
 * Span that makes the text it covers draw with the paint's fake-bold flag.
 */
package com.dorvonor.mmeeting.view;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * 加粗字体
 */
public class BoldTextSpan extends CharacterStyle {

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setFakeBoldText(true);
	}

}
