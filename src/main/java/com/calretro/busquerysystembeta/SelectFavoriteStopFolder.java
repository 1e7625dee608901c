package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.calretro.busquerysystembeta.recentinfo.FavoriteStop;
import com.calretro.busquerysystembeta.recentinfo.FavoriteStop.FavoriteStopFolderInfo;

import java.util.ArrayList;

// Adding a favourite stop: the user chooses its folder (or makes a new one), then FavoriteStop keeps it
public class SelectFavoriteStopFolder {

	Dialog dialogFolder;
	Dialog dialogNewFolder;

	// key / value as FavoriteStop keeps them; onDismissListener: called when the choice is over (added or not)
	public void showFavoriteStopFolder(final Activity activity, final Context context, final String lang, final String key,
			final String value, final DialogInterface.OnDismissListener onDismissListener) {
		try {
			final ArrayList<FavoriteStopFolderInfo> folders = FavoriteStop.getFolder();
			String[] items = new String[folders.size() + 2];
			items[0] = Translation.translation(lang, "常用站牌", "Favorite Stops");
			for (int i = 0; i < folders.size(); i++) {
				items[i + 1] = Translation.translation(lang, folders.get(i).getChinese(), folders.get(i).getEnglish());
			}
			items[items.length - 1] = Translation.translation(lang, "新增資料夾...", "New Folder...");

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(Translation.translation(lang, "加入常用站牌至", "Add to"));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						addFavoriteStop(context, lang, key, value, "");
					} else if (which <= folders.size()) {
						addFavoriteStop(context, lang, key, value, folders.get(which - 1).getFolder());
					} else {
						// the choice goes on in the new-folder dialog
						dialogFolder.setOnDismissListener(null);
						showNewFolder(context, lang, key, value, onDismissListener);
					}
				}
			});
			dialogFolder = builder.create();
			dialogFolder.setOnDismissListener(onDismissListener);
			dialogFolder.show();
		} catch (Exception e) {
		}
	}

	void showNewFolder(final Context context, final String lang, final String key, final String value,
			DialogInterface.OnDismissListener onDismissListener) {
		final EditText edFolderName = new EditText(context);
		edFolderName.setSingleLine(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Translation.translation(lang, "資料夾名稱", "Folder Name"));
		builder.setView(edFolderName);
		builder.setPositiveButton(Translation.translation(lang, "確定", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = edFolderName.getText().toString().trim();
				if (name.isEmpty()) {
					return;
				}
				String folder = FavoriteStop.addFolder(name, name);
				addFavoriteStop(context, lang, key, value, folder);
			}
		});
		builder.setNegativeButton(Translation.translation(lang, "取消", "Cancel"), null);
		dialogNewFolder = builder.create();
		dialogNewFolder.setOnDismissListener(onDismissListener);
		dialogNewFolder.show();
	}

	void addFavoriteStop(Context context, String lang, String key, String value, String folder) {
		FavoriteStop.add(key, value, folder);
		FavoriteStop.checkAndCreatExtraInfoMapFile();
		FavoriteStop.updateFavoriteStopWidget(context);
		ToastCompat.makeText(context, Translation.translation(lang, "加入常用站牌", "Added to Favorite Stops"), Toast.LENGTH_SHORT).show();
	}
}
