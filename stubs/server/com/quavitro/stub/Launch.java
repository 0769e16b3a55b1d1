/*
 * The start: runs the app the way its host runs it here. It starts the coupon server stand-in,
 * readies the device on Robolectric's shadows, builds MainActivity, lets its tasks finish, prints
 * the title and what the home page shows, and saves a screenshot of the window to
 * target/launch.png. Run it with: mvn -B test -Dtest=Launch
 */
package com.quavitro.stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.quavitro.AppTestCase;
import com.quavitro.MainActivity;
import com.quavitro.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTestCase {

	@Test
	public void start() throws Exception {
		MainActivity activity = launch();
		View home = activity.findViewById(R.id.flipper);
		GridView tiles = home.findViewById(R.id.gridview);
		ViewGroup bulletins = home.findViewById(R.id.flipBul);
		ViewGroup dots = home.findViewById(R.id.pageControl);
		System.out.println("title: " + activity.getTitle());
		System.out.println("category tiles: " + tiles.getAdapter().getCount());
		System.out.println("bulletins: " + bulletins.getChildCount() + ", dots: " + dots.getChildCount());
		System.out.println("splash visible: " + (activity.findViewById(R.id.splashscreen).getVisibility() == View.VISIBLE));

		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/launch.png");
	}
}
