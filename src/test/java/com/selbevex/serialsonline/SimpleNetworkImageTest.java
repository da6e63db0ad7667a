/*
 * Loads one image twice through SimpleNetworkImage: the first load fetches it from a LocalServer,
 * scales it, shows it and writes it to the cache_images folder on external storage; the second
 * load shows it from that file without a new request.
 */
package com.selbevex.serialsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleNetworkImageTest {
	
	@Test
	public void logoIsScaledCachedAndThenServedFromTheCache() throws Exception {
		LocalServer server = new LocalServer("image/jpeg", Files.readAllBytes(Paths.get("stubs/site/serial/gavan.jpg")));
		Context context = RuntimeEnvironment.getApplication();
		// addr holds the image address, then the page address that is sent as the Referer.
		String[] addr = new String[]{server.address("gavan.jpg"), "http://serial.html"};
		ImageView first = new ImageView(context);
		new SimpleNetworkImage(context, first, addr);
		LocalServer.await(() -> first.getDrawable() != null);
		
		Bitmap shown = ((BitmapDrawable)first.getDrawable()).getBitmap();
		// The bitmap is expected to be 200 dp wide and three quarters of that tall; at density 1.0
		// that is 200 by 150.
		int side = (int)(200 * context.getResources().getDisplayMetrics().density);
		assertEquals(side, shown.getWidth());
		assertEquals(side * 3 / 4, shown.getHeight());
		assertEquals("http://serial.html", server.headers.get(0).getFirst("Referer"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/com.selbevex.serialsonline/cache_images/gavan.jpg").isFile());
		
		ImageView second = new ImageView(context);
		new SimpleNetworkImage(context, second, addr);
		// There is no await here: the cached copy must already be shown when the constructor
		// returns.
		assertNotNull(second.getDrawable());
		assertEquals(side, ((BitmapDrawable)second.getDrawable()).getBitmap().getWidth());
		assertEquals(1, server.headers.size());
	}
}
