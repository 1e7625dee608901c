/*
 * Handles the dismiss button of RouteStopActivity's hint dialog: if the CheckBox stored as the
 * button's tag is checked, it records mode "1" through RecentFilterNearStopHint, then closes
 * dialogHint.
 */
package com.calretro.busquerysystembeta;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;

class RouteStopHintConfirmListener implements View.OnClickListener{
	final RouteStopActivity activity;
	RouteStopHintConfirmListener(RouteStopActivity activity){
		this.activity=activity;
	}
	@Override
	public void onClick(View v) {
		Button btnDiss=(Button) v;
		CheckBox cb=(CheckBox)btnDiss.getTag();
		if (cb.isChecked())
		{
			RecentFilterNearStopHint.writeRecentMode("1",3);
		}
		activity.dialogHint.dismiss();
	}
	
}
