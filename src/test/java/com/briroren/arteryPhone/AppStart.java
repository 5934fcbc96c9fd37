/*
 * Launches the app from its manifest launcher intent, then follows at most one activity that the
 * launcher starts, saving a PNG of each screen under target. Each activity goes through create,
 * start and resume. The main looper is then idled so posted work runs. The next started intent, if
 * any, becomes the next screen.
 */
package com.briroren.arteryPhone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.briroren.stubserver.HealthServiceServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does: the stand-in server, then the launcher activity found from
 * the manifest's MAIN/LAUNCHER intent, under Robolectric. Each screen it shows (the launcher and the
 * one it hands on to) is drawn into target/start-N.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		HealthServiceServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Stops after two screens, or earlier when an activity starts nothing and
		// getNextStartedActivity returns null.
		for (int screen = 1; intent != null && screen <= 2; screen++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			draw(activity, new File("target", "start-" + screen + ".png"));
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	private static void draw(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		DisplayMetrics dm = root.getResources().getDisplayMetrics();
		// Exact specs at the display size give the decor view a full-screen layout before drawing,
		// as a window would.
		root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, dm.widthPixels, dm.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + activity.getClass().getSimpleName() + " -> " + file);
	}
}
