/*
 * An ImageView subclass that adds only a context constructor.
 */
package com.briberix.speed.activity;

import android.content.Context;
import android.widget.ImageView;

/**
 * 悬浮窗视图
 */
public class MyFloatView extends ImageView {

	public MyFloatView(Context context) {
		super(context);
	}
}
