/*
 * Robolectric tests of SerialActivity against one MetadataService that serves the sample site
 * folder and parses pages posted to its GET_SERIAL path, which is set as serialsonline.parser
 * before any test runs. Each test opens the activity with an intent, waits for its progress dialog
 * to close, then checks the views, the episode grid, the started intents, the popup menu and the
 * DataBase tables. Start reuses the helpers here.
 */
package com.selbevex.serialsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;

import metadata.MetadataService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class SerialActivityTest {
	static MetadataService service;
	
	@BeforeClass
	public static void startService() throws Exception {
		service = new MetadataService(new File("stubs/site"));
		System.setProperty("serialsonline.parser", service.address() + "GET_SERIAL");
	}
	
	@AfterClass
	public static void stopService() {
		service.stop();
	}
	
	/** Opens SerialActivity with Serial_Addr, as the main screen does, and waits until it is built. */
	static SerialActivity open(String addr) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SerialActivity.class)
				.putExtra("Serial_Addr", addr);
		// setup takes the activity through create, start and resume, so loading begins; the data
		// still arrives later.
		SerialActivity activity = Robolectric.buildActivity(SerialActivity.class, intent).setup().get();
		// The dialog closes even when loading fails, as the no-network test shows, so this wait
		// ends in both cases.
		LocalServer.await(() -> !activity.progress.isShowing());
		return activity;
	}
	
	static String text(SerialActivity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
	
	/** The episode buttons row by row: a hidden one as "-", a watched one marked. */
	static String episodes(SerialActivity activity) {
		// serial_layout holds one row for every three episodes, and the last row's unused buttons
		// are GONE.
		LinearLayout rows = (LinearLayout)activity.findViewById(R.id.serial_layout);
		StringBuilder out = new StringBuilder();
		for (int r=0; r<rows.getChildCount(); r++) {
			for (int id : new int[]{R.id.line_seriya_t1, R.id.line_seriya_t2, R.id.line_seriya_t3}) {
				TextView button = (TextView)rows.getChildAt(r).findViewById(id);
				// Seven episodes therefore print as two full rows and a third that ends in two
				// dashes; the watched mark comes from the background resource, not from the text.
				out.append(button.getVisibility() == View.GONE ? "-" : button.getText())
						.append(background(button) == R.drawable.seriya_view ? " (просмотрена)" : "")
						.append(id == R.id.line_seriya_t3 ? "\n" : "|");
			}
		}
		return out.toString();
	}
	
	static TextView button(SerialActivity activity, int row, int id) {
		return (TextView)((LinearLayout)activity.findViewById(R.id.serial_layout)).getChildAt(row).findViewById(id);
	}
	
	static int background(View view) {
		// Robolectric records the resource a drawable was created from, so the watched state is
		// compared by drawable id.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}
	
	static int views(SerialActivity activity, String url) {
		// A new helper on the activity's context opens the same database file that the activity
		// wrote to.
		SQLiteDatabase db = new DataBase(activity).getReadableDatabase();
		Cursor rows = db.query("views", null, "url=?", new String[]{url}, null, null, null);
		int count = rows.getCount();
		rows.close();
		db.close();
		return count;
	}
	
	@Test
	public void opensEachTypeOfSerial() throws Exception {
		SerialActivity uppod = open(service.address() + "serial/serial.html");
		assertEquals("Тихая гавань", text(uppod, R.id.serialTitle));
		assertEquals("Жители приморского городка хранят старую тайну.", text(uppod, R.id.serialScenario));
		assertEquals("Год: 2012\nЖанр: Драма", text(uppod, R.id.serialOtherInfo));
		assertEquals("Серия 1|Серия 2|Серия 3\nСерия 4|Серия 5|Серия 6\nСерия 7|-|-\n", episodes(uppod));
		ImageView logo = (ImageView)uppod.findViewById(R.id.serialLogo);
		// The logo loads apart from the page data, so it is awaited on its own after the dialog
		// has closed.
		LocalServer.await(() -> logo.getDrawable() != null);
		
		SerialActivity serialu = open(service.address() + "serialu.net/serial.html");
		assertEquals("Северный ветер", text(serialu, R.id.serialTitle));
		// Seasons are flattened in order, their 3 and 2 episodes filling five of six buttons.
		assertEquals("1 сезон 1 серия|1 сезон 2 серия|1 сезон 3 серия\n2 сезон 1 серия|2 сезон 2 серия|-\n", episodes(serialu));
		
		SerialActivity kinogo = open(service.address() + "kinogo.net/serial.html");
		assertEquals("Год: 2014\nЖанр: Мелодрама", text(kinogo, R.id.serialOtherInfo));
		assertEquals("Первая серия|Вторая серия|Третья серия\nЧетвёртая серия|-|-\n", episodes(kinogo));
	}
	
	@Test
	public void tapMarksWatchedOnceAndOffersPlayersAndLongTapClearsIt() throws Exception {
		SerialActivity activity = open(service.address() + "serial/serial.html");
		TextView first = button(activity, 0, R.id.line_seriya_t1);
		// The first episode's file in the sample playlist, which serves both as the key of its
		// views row and as the played data.
		String url = "http://video.example/gavan/01.mp4";
		assertEquals(R.drawable.seriya_nview, background(first));
		
		// Two taps on one episode must still leave a single row in views.
		first.performClick();
		first.performClick();
		assertEquals(1, views(activity, url));
		assertEquals(R.drawable.seriya_view, background(first));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(url, play.getDataString());
		
		// Reopened, the episode shows as watched.
		assertTrue(episodes(open(service.address() + "serial/serial.html")).startsWith("Серия 1 (просмотрена)|Серия 2|"));
		
		// The long tap shows a popup menu; its seriya_view item is triggered through the menu's
		// listener, whose true return means the click was handled.
		first.performLongClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_seriya_view)));
		assertEquals(0, views(activity, url));
		assertEquals(R.drawable.seriya_nview, background(first));
	}
	
	@Test
	public void favoriteIsAddedAndRemoved() throws Exception {
		SerialActivity activity = open(service.address() + "kinogo.net/serial.html");
		assertFalse(activity.Favorite);
		assertTrue(activity.getWindow().getDecorView().findViewById(R.id.favorite).performClick());
		
		SQLiteDatabase db = new DataBase(activity).getReadableDatabase();
		// The logo is stored as an absolute address, resolved against the page's address.
		Cursor row = db.query("favorites", new String[]{"title", "text", "logo", "url"}, null, null, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("Город мостов", row.getString(0));
		assertEquals("Молодой инженер строит мост через реку.", row.getString(1));
		assertEquals(service.address() + "kinogo.net/mosty.jpg", row.getString(2));
		assertEquals(service.address() + "kinogo.net/serial.html", row.getString(3));
		row.close();
		db.close();
		
		// Reopening reads the favorites table, so the flag starts true and the same click now
		// deletes the row.
		SerialActivity reopened = open(service.address() + "kinogo.net/serial.html");
		assertTrue(reopened.Favorite);
		assertTrue(reopened.getWindow().getDecorView().findViewById(R.id.favorite).performClick());
		assertFalse(reopened.Favorite);
		db = new DataBase(activity).getReadableDatabase();
		row = db.query("favorites", null, null, null, null, null, null);
		assertEquals(0, row.getCount());
		row.close();
		db.close();
	}
	
	@Test
	public void withoutNetworkTheLoadingDialogCloses() throws Exception {
		ConnectivityManager manager = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the page never loads, yet open still returns because the dialog
		// closes, and the title stays empty.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals("", text(open(service.address() + "serial/serial.html"), R.id.serialTitle));
	}
}
