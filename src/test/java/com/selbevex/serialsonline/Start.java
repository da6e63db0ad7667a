/*
 * Opens one serial page the way the tests do and prints it instead of asserting on it. It reuses
 * SerialActivityTest's open, text and episodes helpers, so the printout has the same shape that
 * the tests check.
 */
package com.selbevex.serialsonline;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;

import metadata.MetadataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: serves the sample site and the metadata service's stand-in on this
 * machine, opens SerialActivity with Serial_Addr as the main screen would, and prints what the
 * screen shows. -Dserial names the page: a path of stubs/site, or a whole address.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	
	@Test
	public void openSerial() throws Exception {
		MetadataService service = new MetadataService(new File("stubs/site"));
		System.setProperty("serialsonline.parser", service.address() + "GET_SERIAL");
		// A value starting with http is used as it is, and any other value is appended to the
		// service root; the default gives the root plus serial/serial.html.
		String page = System.getProperty("serial", "serial/serial.html");
		SerialActivity activity = SerialActivityTest.open(page.startsWith("http") ? page : service.address() + page);
		
		StringBuilder screen = new StringBuilder("\n=== " + activity.Serial_Addr + "\n");
		Drawable logo = ((ImageView)activity.findViewById(R.id.serialLogo)).getDrawable();
		// The logo loads apart from the page data and may not be shown yet, so a null drawable
		// prints as нет.
		screen.append("Логотип: ").append(logo == null ? "нет" : logo.getIntrinsicWidth() + "x" + logo.getIntrinsicHeight()).append("\n");
		screen.append(SerialActivityTest.text(activity, R.id.serialTitle)).append("\n");
		screen.append(SerialActivityTest.text(activity, R.id.serialScenario)).append("\n");
		screen.append(SerialActivityTest.text(activity, R.id.serialOtherInfo)).append("\nСерии:\n");
		screen.append(SerialActivityTest.episodes(activity));
		System.out.println(screen.append("\n"));
		service.stop();
	}
}
