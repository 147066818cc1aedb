package com.galtero.ui.layer;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The layout of a main page.
 */
public class PDFViewLayout extends FrameLayout {
	public PDFViewLayout(Context context) {
		super(context);
	}
}
