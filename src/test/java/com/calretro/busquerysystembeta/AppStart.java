package com.calretro.busquerysystembeta;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import standin.StandInServer;

// The app's start, not a test (mvn -B -q test -Dtest=AppStart): the stand-in server in-process, MainActivity built with
// Robolectric, the city database downloaded and loaded from the stand-in, then the screen's title, the texts of the
// visible views and of any dialog printed, and a screenshot of the window saved as target/appstart.png.
// No installer is set: the Google Play install check stays in force, as on a phone for a copy from elsewhere.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		System.setProperty("busquery.standin", StandInServer.start(0, "stubs"));
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			long end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < end && !(ReadBusInfoDB.bInitialized && ShowEventAndMotcSourceType.bInitialized)) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			System.out.println("city database loaded: " + ReadBusInfoDB.bInitialized);
			System.out.println("title: " + activity.getTitle());
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("dialog:");
				printTexts(dialog.getWindow().getDecorView());
			}
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/appstart.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + file.getAbsolutePath());
		} finally {
			StandInServer.stop();
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
