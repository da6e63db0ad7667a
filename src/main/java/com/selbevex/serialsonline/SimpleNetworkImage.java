/*
 * Puts a remote image into an ImageView through a file cache in the app's external storage
 * directory, keyed by the last path segment of addr[0]. A cached file is decoded directly, and a
 * file that fails to decode is deleted so the next call downloads it again. Otherwise a
 * SimpleNetwork request sends addr[1] as Referer, scales the image so its longer side is 200 dp,
 * saves it as JPEG at quality 85 and shows it. URLs sharing a file name share one cache entry.
 */
package com.selbevex.serialsonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.Header;

public class SimpleNetworkImage {
	@SuppressWarnings("deprecation")
	public SimpleNetworkImage(final Context context, final ImageView image, final String[] addr) {
		String[] parse_addr = addr[0].split("\\/");
		final String file_name = parse_addr[parse_addr.length-1];
		
		boolean checkFile = false;
		File file = null;
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.selbevex.serialsonline/cache_images/");
		if (dir.exists()) {
			file = new File(dir, file_name);
			checkFile = file.exists();
		}
		
		if (checkFile) {
			try {
				Bitmap logo = BitmapFactory.decodeFile(file.getAbsolutePath());
				// A null decode deletes the file, and the view is set to null for now.
				if (logo == null) file.delete();
				image.setImageBitmap(logo);
			} catch (Exception e1) {
				file.delete();
			}
		} else {
			// The network-off and text callbacks do nothing, so without a network, or for a URL
			// not ending in .jpg or .png, the view stays empty.
			SimpleNetwork sn = new SimpleNetwork(context, new SimpleNetwork.INFO() {

				@Override
				public void onNetworkDisabled() {
					
				}

				@Override
				public void onNetworkDataStr(String data_str,
						Header[] data_header) {
					
				}

				@Override
				public void onNetworkDataImage(Bitmap data_image,
						Header[] data_header) {
					try {
						int[] image_size = new int[]{ data_image.getWidth(), data_image.getHeight() };
						float max_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics());
						// size is the longer side, and both sides are scaled by max_size/size. For
						// a 300x450 image at density 2, max_size is 400 and size is 450, giving
						// 266x400. Smaller images are scaled up the same way.
						int size = image_size[image_size[0]<=image_size[1] ? 1 : 0];
						
						data_image = Bitmap.createScaledBitmap(
								data_image,
								(int)Math.floor(image_size[0]*max_size/size),
								(int)Math.floor(image_size[1]*max_size/size),
								true
						);
						File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.selbevex.serialsonline/cache_images/");
						if (!dir.exists()) dir.mkdirs();
						File file = new File(dir, file_name);
						FileOutputStream fOut = new FileOutputStream(file);
						try {
							data_image.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
							fOut.flush();
						} finally {
							fOut.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs even after a caught exception and shows whatever data_image then holds:
					// scaled if scaling succeeded, otherwise as downloaded, possibly null.
					image.setImageBitmap(data_image);
					image.setMaxWidth(100);
				}
				
			}, addr[0], false, new String[][]{
				{"Referer", addr[1]}
			}, null);
			sn.execute();
		}
	}
}
