/*
 * Launches the app's launcher activity in Robolectric with native graphics, waits with settle(),
 * prints the texts that screen(activity) collects and saves a picture of the window's decor view
 * as a PNG.
 */
package ma.itaxi.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -q test -Dtest=Start): the host's part only. It launches the launcher activity
 * against the replacement server, prints the texts of the first screen and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Harness {

	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ma.itaxi.android");
		// The launch intent is only handed to the activity as its intent; the class built is
		// always RegistrationActivity.
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, launcher)
				.setup().visible().get();
		settle();
		System.out.println(screen(activity));
		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap throws on a zero width or height, so the decor view must have a size
		// by now.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, so the target folder must
		// already exist or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
	}
}
