package com.talsaTec;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talsaTec.stubs.FileHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a unit test; its name matches none of Surefire's default includes): launches the
 * screen named by -Dscreen as Android would, with the app's services bound and the loopback host
 * running, and saves what a user sees as target/screenshots/SCREEN.png.
 * Run: mvn -q test -Dtest=Screenshot -Dscreen=Audio597625
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Screenshot {

	@Test
	public void capture() throws Exception {
		final String screen = System.getProperty("screen", "Audio597625");
		try (FileHost host = new FileHost(new File("stubs/files"), 8777)) {
			final AppRunner runner = new AppRunner();
			@SuppressWarnings("unchecked")
			final ActivityController<? extends Activity> controller =
					Robolectric.buildActivity((Class<? extends Activity>) Class.forName("com.talsaTec." + screen)).setup();
			final Activity activity = controller.get();
			final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			assertTrue("the list shows no track", runner.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
			final View decor = activity.getWindow().getDecorView();
			final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			final File file = new File("target/screenshots/" + screen + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
			}
			System.out.println("screenshot " + file.getAbsolutePath());
			controller.pause().stop().destroy();
			runner.finish();
		}
	}
}
