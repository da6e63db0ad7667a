/*
 * Robolectric tests of SerialsAdapter and SearchAdapter: each adapter is built from String[][]
 * entries, rows come from getView, and the tests read each row's TextViews by id. Logo loading is
 * checked through a LocalServer that records every request's headers.
 */
package com.selbevex.serialsonline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	
	/**
	 * toString drops any styling, so only the characters are compared.
	 */
	static String text(View row, int id) {
		return ((TextView)row.findViewById(id)).getText().toString();
	}
	
	@Test
	public void serialRowsShowTheirFieldsAndSendTheLogosReferer() throws Exception {
		LocalServer server = new LocalServer("image/jpeg", Files.readAllBytes(Paths.get("stubs/site/serial/gavan.jpg")));
		// The first entry has five fields and the second has a sixth; only the second's logo
		// request sends that sixth field as its Referer, while the first sends its own logo
		// address.
		SerialsAdapter adapter = new SerialsAdapter(Robolectric.setupActivity(Activity.class), new String[][]{
			{"Тихая гавань", "<i>Драма</i> о городке", "16.12.2026", "", server.address("gavan.jpg")},
			{"Город мостов", "Мелодрама", "15.12.2026", "", server.address("mosty.jpg"), "http://kinogo.net/serial.html"}
		});
		View row = adapter.getView(0, null, null);
		assertEquals("Тихая гавань", text(row, R.id.lineTitle));
		assertEquals("Драма о городке", text(row, R.id.lineText));
		assertEquals("16.12.2026", text(row, R.id.lineAdded));
		adapter.getView(1, null, null);
		// Logo requests finish asynchronously, so await runs the main looper until both have
		// reached the server.
		LocalServer.await(() -> server.headers.size() == 2);
		assertEquals(server.address("gavan.jpg"), server.headers.get(0).getFirst("Referer"));
		assertEquals("http://kinogo.net/serial.html", server.headers.get(1).getFirst("Referer"));
	}
	
	@Test
	public void searchRowsShowTheSourceNumberAndTextWithoutTags() throws Exception {
		SearchAdapter adapter = new SearchAdapter(Robolectric.setupActivity(Activity.class), new String[][]{
			{"Город мостов", "<b>Молодой</b> инженер", "http://kinogo.net/serial.html"},
			{"Северный ветер", "Экспедиция", "http://serialu.net/serial.html"},
			{"Тихая гавань", "Городок", "http://example.org/serial.html"}
		});
		View row = adapter.getView(0, null, null);
		assertEquals("Город мостов", text(row, R.id.searchLineTitle));
		// The first entry's site counts as source 3, the second's as 2 and the third's as 1.
		assertEquals("[Источник: 3]", text(row, R.id.searchLineSource));
		assertEquals("Молодой инженер", text(row, R.id.searchLineText));
		assertEquals("[Источник: 2]", text(adapter.getView(1, null, null), R.id.searchLineSource));
		// Passing row back as convertView checks that a reused row takes the new entry's source.
		assertEquals("[Источник: 1]", text(adapter.getView(2, row, null), R.id.searchLineSource));
	}
}
