/*
 * Runs SimpleNetwork requests against LocalServer, storing in result whichever INFO callback fires
 * and polling the main looper until it is set. The tests cover choosing the charset for text,
 * posting a body with headers, and the no-network path.
 */
package com.selbevex.serialsonline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleNetworkTest {
	/** What reached the handler: "disabled" or the string. */
	Object result;
	
	/**
	 * headers holds name-value pairs and post holds the body, both null for a plain request;
	 * result must be null on entry, or await returns at once.
	 */
	Object request(String addr, String[][] headers, String post) throws Exception {
		new SimpleNetwork(RuntimeEnvironment.getApplication(), new SimpleNetwork.INFO() {
			public void onNetworkDisabled() {
				result = "disabled";
			}
			public void onNetworkDataStr(String data_str, Header[] data_headers) {
				result = data_str;
			}
		}, addr, false, headers, post).execute();
		LocalServer.await(() -> result != null);
		return result;
	}
	
	@Test
	public void textIsDecodedByItsCharsetElseAsWindows1251() throws Exception {
		LocalServer site = new LocalServer("text/html", "Сериал".getBytes("windows-1251"));
		assertEquals("Сериал", request(site.address("serial.html"), null, null));
		// Cleared so that the second await waits for the new answer.
		result = null;
		LocalServer service = new LocalServer("application/json; charset=UTF-8", "Сериал".getBytes("UTF-8"));
		assertEquals("Сериал", request(service.address("GET_SERIAL"), null, null));
	}
	
	@Test
	public void postSendsItsBodyAndHeaders() throws Exception {
		LocalServer server = new LocalServer("text/plain", "ok".getBytes("UTF-8"));
		assertEquals("ok", request(server.address("GET_SERIAL"), new String[][]{{"Referer", "http://serial"}}, "url=Сериал"));
		// The posted body arrives as raw UTF-8, not percent-encoded.
		assertEquals("url=Сериал", new String(server.bodies.get(0), "UTF-8"));
		assertEquals("http://serial", server.headers.get(0).getFirst("Referer"));
	}
	
	@Test
	public void noConnectedNetworkCallsOnNetworkDisabled() throws Exception {
		ConnectivityManager manager = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		// Nothing listens on this port, so only the disabled callback can give the expected
		// result.
		assertEquals("disabled", request("http://127.0.0.1:1/serial.html", null, null));
	}
}
