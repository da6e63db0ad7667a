/*
 * Performs one HTTP request on a background thread and reports it to an INFO handler on the UI
 * thread. doInBackground returns a code. "0" means no connected network. "1" means an address
 * ending in .jpg or .png was fetched as a bitmap. "2" covers everything else, even a failed text
 * request, in which case return_string stays empty and return_headers may be null. onPostExecute
 * sends the code to the matching handler method and closes the optional dialog. As with any
 * AsyncTask, an instance executes once.
 */
package com.selbevex.serialsonline;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class SimpleNetwork extends AsyncTask<String, Void, String> {
	
	/**
	 * When true, onPreExecute shows a cancellable dialog whose cancel also cancels the task.
	 */
	boolean dialog;
	String addr;
	Context context;
	ProgressDialog progress;
	/**
	 * Null selects GET; otherwise the string is the POST body, encoded with charset.
	 */
	String post;
	/**
	 * Rows of [name, value]; null sends no extra headers.
	 */
	String[][] headers;
	
	INFO handler;
	
	String return_string = "";
	Bitmap return_bitmap;
	Header[] return_headers;
	
	String charset;
	
	/**
	 * Called from onPostExecute. onNetworkDataImage has an empty default, so text-only callers can
	 * leave it out.
	 */
	public interface INFO {
		public void onNetworkDisabled();
		public void onNetworkDataStr(String data_str, Header[] data_headers);
		public default void onNetworkDataImage(Bitmap data_image, Header[] data_headers) {}
	}
	
	public SimpleNetwork(Context iContext, SimpleNetwork.INFO iHandler, String iAddr, boolean iDialog, String[][] iHeaders, String iPost) {
		context = iContext;
		dialog = iDialog;
		post = iPost;
		headers = iHeaders;
		addr = iAddr;
		handler = iHandler;
		charset = "UTF-8";
	}
	
	/**
	 * Affects only the POST body encoding and must be called before execute.
	 */
	public void setCharset(String iCharset) {
		charset = iCharset;
	}
	
	@Override
    protected void onPreExecute() {
		if (dialog) {
			progress = new ProgressDialog(context);
			progress.setMessage("Идет загрузка...");
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(false) does not interrupt the running request. By AsyncTask rules a
					// cancelled task gets onCancelled instead of onPostExecute, so the handler is
					// not called.
					SimpleNetwork.this.cancel(false);
				}
			});
			progress.show();
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		ConnectivityManager netManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = netManager.getActiveNetworkInfo();
		
		// A missing network, or one not connected, yields "0" before any request is made.
		if (netInfo == null || netInfo.isConnected() == false) {
			return "0";
		}
		
		//ПОЛУЧЕНИЕ КАРТИНОК ЧЕРЕЗ СИМПЛ СПОСОБ
		String[] addr_spl = addr.split("\\.");
		// The extension is the text after the last dot, so ".../a.png" takes the image path but
		// ".../a.png?x=1" does not. If the image fetch throws, control falls through to the text
		// request below. A failed decode still returns "1" with a null bitmap.
		if (addr_spl[addr_spl.length-1].equals("jpg") || addr_spl[addr_spl.length-1].equals("png")) {
			try {
				URL imageUrl = new URL(addr);
				URLConnection connection = imageUrl.openConnection();
				if (headers != null)
					for (int i=0; i<headers.length; i++)
						connection.setRequestProperty(headers[i][0], headers[i][1]);
				InputStream in = connection.getInputStream();
				return_bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return "1";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		HttpClient httpclient = new DefaultHttpClient();
		try {
			// Shadows the field; it stays null when no pairs were given.
			Header[] headers = null;
			if (this.headers != null) {
				headers = new Header[this.headers.length];
				for (int i=0; i<this.headers.length; i++)
					headers[i] = new BasicHeader(this.headers[i][0], this.headers[i][1]);
			}
			HttpResponse response;
			if (post==null) {
				HttpGet http_g = new HttpGet(addr);
				http_g.setHeaders(headers);
				response = httpclient.execute(http_g);
			} else {
				HttpPost http_p = new HttpPost(addr);
				http_p.setHeaders(headers);
				http_p.setEntity(new StringEntity(post, charset));
				response = httpclient.execute(http_p);
			}
			return_headers = response.getAllHeaders();
			// The body is decoded as windows-1251 unless a header named exactly Content-Type
			// contains "UTF-8". For example, "text/html; charset=utf-8" in lower case keeps
			// windows-1251.
			String charset_response = "windows-1251";
			for (int i=0;i<return_headers.length;i++) {
				if (return_headers[i].getName().equals("Content-Type") && return_headers[i].getValue().indexOf("UTF-8")!=-1) {
					charset_response="UTF-8";
					break;
				}
			}
			return_string = EntityUtils.toString(response.getEntity(), charset_response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs after both success and caught exceptions, and "2" is returned in either case.
		httpclient.getConnectionManager().shutdown();
		return "2";
	}
	
	@Override
	protected void onPostExecute(final String result) {
		// Any code other than "0" and "1" goes to onNetworkDataStr.
		if (result.equals("0")) {
			handler.onNetworkDisabled();
		} else if (result.equals("1")) {
			handler.onNetworkDataImage(return_bitmap, return_headers);
		} else {
			handler.onNetworkDataStr(return_string, return_headers);
		}
		
		// Only the task's own dialog is closed; a caller's dialog is the caller's to dismiss.
		if (dialog) {
			progress.dismiss(); // отменет диалоговое окно "загрузка"
		}
	}
}
