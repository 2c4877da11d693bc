/*
 * Shows the help layout; pressing its one button opens MainFragmentActivity.
 */
package com.briberix.speed.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.briberix.speed.R;

public class HelpHomeActivity extends Activity{
	private Button helpHomeButton = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helphome);
		helpHomeButton = (Button)findViewById(R.id.helphome);
		helpHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadMainUI();
			}
		});
	}
	/**
	 * Finishing here drops the help screen from the back stack, so Back from the main screen does
	 * not return to it.
	 */
	private void loadMainUI(){
		Intent myIntent = new Intent(this, MainFragmentActivity.class);
        startActivity(myIntent);
        this.finish();
	}
}
