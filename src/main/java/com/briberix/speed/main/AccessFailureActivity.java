/*
 * Shows the access-refused layout and makes the appeal contacts block visible when the prompt
 * button is tapped; nothing hides it again.
 */
package com.briberix.speed.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.briberix.speed.R;

/**
 * 访问受限页面：当前IP不允许使用时显示，点击申诉按钮显示申诉联系方式
 */
public class AccessFailureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.access_failure);
		// Declared final so the anonymous click listener can capture it.
		final LinearLayout appealContent = (LinearLayout) findViewById(R.id.appeal_prompt_content);
		Button appealButton = (Button) findViewById(R.id.prompt_button);
		appealButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appealContent.setVisibility(View.VISIBLE);
			}
		});
	}
}
