package com.calretro.busquerysystembeta.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calretro.busquerysystembeta.R;
import com.calretro.busquerysystembeta.Translation;

// The hint shown when a background service (the arrival alarm) starts
public class ServiceAlertDialog {

	static Dialog dialogHint = null;

	// msg / msgEn: the hint in Chinese / English; bHtml: the hint is HTML
	public static void showArrivalServiceAlertMessage(Activity activity, Context context, String lang, String msg, String msgEn, boolean bHtml) {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			LayoutInflater li = activity.getLayoutInflater();
			View promptsView = li.inflate(R.layout.adaptor_confirmdialog, null);
			alertDialogBuilder.setView(promptsView);

			String text = Translation.translation(lang, msg, msgEn);
			TextView tvText = (TextView) promptsView.findViewById(R.id.tvAdaptorConfirmText);
			if (bHtml) {
				tvText.setText(Html.fromHtml(text));
			} else {
				tvText.setText(text);
			}
			CheckBox cbConfirm = (CheckBox) promptsView.findViewById(R.id.cbAdaptorConfigm);
			cbConfirm.setVisibility(View.GONE);
			Button btnConfirm = (Button) promptsView.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(lang, "知道了", "OK"));
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogHint.dismiss();
				}
			});

			View titleView = li.inflate(R.layout.custom_dialog_title_main, null);
			TextView tvDialogTitle = (TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain);
			tvDialogTitle.setText(Translation.translation(lang, "到站提醒已啟動", "Arrival alarm is on"));
			tvDialogTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
			alertDialogBuilder.setCustomTitle(titleView);
			dialogHint = alertDialogBuilder.show();
		} catch (Exception e) {
		}
	}
}
