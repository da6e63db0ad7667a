/*
 * Shows one series page by chaining three asynchronous requests, all sharing the single blocking
 * progress dialog. First it fetches the page at Serial_Addr. Then it posts that page to a parser
 * service, whose JSON gives the logo, title, description, extra info, source type and playlist
 * URL. Last it fetches the playlist, turns it into [label, url] episodes and lays them out three
 * per row. Episodes the user opened are kept in the "views" table and shown with a different
 * background. The favorite state for this address is read from the "favorites" table and toggled
 * from the options menu.
 */
package com.selbevex.serialsonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SerialActivity extends Activity {

	/**
	 * Page address from the launching Intent's "Serial_Addr" extra. It is the first URL fetched,
	 * the favorites key, the Referer for logo and playlist requests, and the url field sent to the
	 * parser.
	 */
	String Serial_Addr;
	
	/**
	 * Source kind from the parser's "type" field. Values 0 and 2 select the Uppod converter and
	 * any other value selects the other converter; 2 also re-decodes the playlist text.
	 */
	int Serial_Type;
	/**
	 * Filled only by the parser callback. The favorites menu stores them, so before that callback
	 * runs they are still null.
	 */
	String Serial_Title;
	String Serial_Logo;
	String Serial_Text;
	
	ProgressDialog progress;
	
	/**
	 * Whether Serial_Addr has a row in favorites. It is read once in onCreate and inverted by the
	 * menu item after each database change.
	 */
	boolean Favorite = false;
	
	/**
	 * Starts the request chain, then reads the favorite state and loads the banner ad. The chain's
	 * callbacks arrive later on the UI thread, so the synchronous favorites query finishes before
	 * any of them runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serial);
		
		progress = new ProgressDialog(this);
		progress.setMessage("Идет загрузка...");
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		// The dialog cannot be cancelled. It is dismissed only in the later callbacks: without a
		// network, after a null playlist, after the rows are built, or after a caught exception.
		progress.show();
		
		Serial_Addr = this.getIntent().getStringExtra("Serial_Addr");
		
		// Step one: a plain GET of the series page, with no extra headers and no dialog of its
		// own.
		SimpleNetwork sn = new SimpleNetwork(this, new SimpleNetwork.INFO() {

			@Override
			public void onNetworkDisabled() {
				progress.dismiss();
			}

			@Override
			public void onNetworkDataStr(String data_str, Header[] data_headers) {
				try {
					// Step two: the page body, with newlines, carriage returns and tabs removed,
					// is POSTed as URL-encoded form fields url and page. The parser service
					// address can be overridden by the serialsonline.parser system property.
					final SimpleNetwork sn = new SimpleNetwork(SerialActivity.this, new SimpleNetwork.INFO() {

						@Override
						public void onNetworkDisabled() {
							progress.dismiss();
						}

						@Override
						public void onNetworkDataStr(String data_str, Header[] data_headers) {
							try {
								// The JSON must hold logo, title, text, other_info, type and
								// playlist. A missing key throws, and the catch below then
								// dismisses the dialog.
								JSONObject json = new JSONObject(data_str);
								
								Serial_Logo = json.getString("logo");
								// The logo comes from the image cache or the network, with the
								// series page as Referer.
								new SimpleNetworkImage(SerialActivity.this, ((ImageView)SerialActivity.this.findViewById(R.id.serialLogo)), new String[]{Serial_Logo, Serial_Addr});
								Serial_Title = json.getString("title");
								((TextView)SerialActivity.this.findViewById(R.id.serialTitle)).setText(Html.fromHtml("<b>"+Serial_Title+"</b>"));
								Serial_Text = json.getString("text");
								((TextView)SerialActivity.this.findViewById(R.id.serialScenario)).setText(Html.fromHtml(Serial_Text));
								
								// other_info is an array of [label, value] pairs joined into
								// bold-label lines. For example
								// [["Year","2010"],["Genre","Drama"]] gives "<b>Year:</b>
								// 2010<br><b>Genre:</b> Drama".
								String OtherInfo = "";
								JSONArray other_info_json = json.getJSONArray("other_info");
								for (int i=0;i<other_info_json.length();i++) {
									if (!OtherInfo.equals("")) OtherInfo += "<br>";
									JSONArray this_oi_json = other_info_json.getJSONArray(i);
									OtherInfo += "<b>"+this_oi_json.getString(0)+":</b> "+this_oi_json.getString(1);
								}
								((TextView)SerialActivity.this.findViewById(R.id.serialOtherInfo)).setText(Html.fromHtml(OtherInfo));
								
								Serial_Type = json.getInt("type");
								
								// Step three: GET the playlist URL from the JSON, sending a
								// desktop browser User-Agent and the series page as Referer.
								SimpleNetwork sn = new SimpleNetwork(SerialActivity.this, new SimpleNetwork.INFO() {

									@Override
									public void onNetworkDisabled() {
										progress.dismiss();
									}

									@SuppressWarnings("deprecation")
									@Override
									public void onNetworkDataStr(String data_str, Header[] data_headers) {
										data_str = data_str.replaceAll("(\n|\r|\t)", "");
										// Cell IDs of one seriya_line row, indexed by p below.
										final int[] textviews = new int[]{R.id.line_seriya_t1, R.id.line_seriya_t2, R.id.line_seriya_t3};
										
										if (Serial_Type==2) {
											try {
												// SimpleNetwork decodes bodies as windows-1251
												// unless Content-Type mentions UTF-8. Re-encoding to
												// windows-1251 and decoding as UTF-8 recovers text
												// whose bytes were really UTF-8.
												data_str = new String(data_str.getBytes("windows-1251"), "UTF-8");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										}
										
										String[][] playlist;
										if (Serial_Type==0 || Serial_Type == 2) {
											playlist = SourcesConvert.SimpleConvertUppod(data_str);
										} else {
											playlist = SourcesConvert.SerialuNetConvert(data_str);
										}
										
										// When the converter returns null, no episode rows are
										// built and only the dialog is closed; the header info
										// already shown stays.
										if (playlist==null) {
											progress.dismiss();
											return;
										}
										
										LinearLayout line_seriya = (LinearLayout)LayoutInflater.from(SerialActivity.this).inflate(R.layout.seriya_line, null);
										LinearLayout serial_layout = (LinearLayout)SerialActivity.this.findViewById(R.id.serial_layout);
										
										// One connection is kept open for the whole loop to mark
										// viewed episodes. It is closed after the last row is
										// added.
										DataBase dataBase = new DataBase(SerialActivity.this);
										SQLiteDatabase db = dataBase.getReadableDatabase();
										
										// p is the cell index of the last placed episode, and a
										// row is appended only when the next one starts. With 7
										// episodes, rows are appended at i=3 and i=6 and the loop
										// ends with p=0. The loop after it then hides cells 2 and
										// 1 of the last row. With no episodes p stays 3, nothing
										// is hidden and one untouched row is added.
										int p = 3;
										for (int i=0; i<playlist.length; i++) {
											p = i%3;
											if (p == 0 && i!=0) {
												serial_layout.addView(line_seriya);
												line_seriya = (LinearLayout)LayoutInflater.from(SerialActivity.this).inflate(R.layout.seriya_line, null);
											}
											
											// Each entry is [label, url]. url is final, so each
											// episode's listeners capture their own address.
											final String url = playlist[i][1];
											final TextView text_seriya = (TextView)line_seriya.findViewById(textviews[p]);
											text_seriya.setText(playlist[i][0]);
											text_seriya.setOnClickListener(new View.OnClickListener() {
												
												@Override
												public void onClick(View v) {
													DataBase dbOpenHelper = new DataBase(SerialActivity.this);
									        		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
									        		Cursor checkExists = db.query("views", null, "`url`=?", new String[]{url}, null, null, null);
									        		if (checkExists.getCount()==0) {
									        			ContentValues cv = new ContentValues();
							        					cv.put("url", url);
							        					
							        					db.insert("views", null, cv);
									        		}
									        		checkExists.close();
					        						db.close();
					        						
					        						v.setBackgroundResource(R.drawable.seriya_view);
						        				
													Intent intent = new Intent(Intent.ACTION_VIEW); 
													intent.setDataAndType( Uri.parse(url), "video/*"); 
													startActivity(Intent.createChooser(intent, "Выберите видеопроигрыватель: "));
												}
											});
											text_seriya.setOnLongClickListener(new View.OnLongClickListener() {
												
												@Override
												public boolean onLongClick(final View v) {
													// The menu's only handled item deletes the url from
													// views and restores the unviewed background.
													// Returning true consumes the long press, so no
													// click follows.
													PopupMenu popupMenu = new PopupMenu(SerialActivity.this, v);
													popupMenu.inflate(R.menu.seriya_menu);
													popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
														
														@Override
														public boolean onMenuItemClick(MenuItem item) {
															if (item.getItemId() == R.id.menu_seriya_view) {
																DataBase dataBase = new DataBase(SerialActivity.this);
												        		SQLiteDatabase db = dataBase.getReadableDatabase();
												        		db.delete("views", "`url`=?", new String[]{url});
												        		db.close();
												        		
												        		v.setBackgroundResource(R.drawable.seriya_nview);
											        			
																return true;
															}
															return false;
														}
													});
													popupMenu.show();
													return true;
												}
											});
											
											// Episodes already in views start with the viewed
											// background. The insert check in the click handler
											// keeps the count at 0 or 1.
											Cursor checkView = db.query("views", null, "`url`=?", new String[]{url}, null, null, null);
					        				if (checkView.getCount()==1) {
					        					text_seriya.setBackgroundResource(R.drawable.seriya_view);
					        				}
					        				checkView.close();
								        }
										for (int i=2;i>p;i--) {
											line_seriya.findViewById(textviews[i]).setVisibility(View.GONE);
										}
										serial_layout.addView(line_seriya);
										
										db.close();
										
										progress.dismiss();
									}
								}, json.getString("playlist"), false, new String[][]{
									{"User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.117 Safari/537.36"},
									{"Referer", Serial_Addr}
								}, null);
								sn.execute();
							} catch (Exception e) {
								progress.dismiss();
								e.printStackTrace();
							}
						}
					}, System.getProperty("serialsonline.parser", "http://203.0.113.10:45639/GET_SERIAL"), false, null, "url="+URLEncoder.encode(Serial_Addr, "UTF-8")+"&page="+URLEncoder.encode(data_str.replaceAll("(\n|\r|\t)", ""), "UTF-8"));
					sn.execute();
				} catch (UnsupportedEncodingException e) {
					progress.dismiss();
					e.printStackTrace();
				}
			}

			@Override
			public void onNetworkDataImage(Bitmap data_image,
					Header[] data_headers) {
				
			}
			
		}, Serial_Addr, false, null, null);
		sn.execute();
		
		// A non-empty result for this address sets Favorite, which onCreateOptionsMenu uses for
		// the first icon.
		DataBase dataBase = new DataBase(this);
		SQLiteDatabase db = dataBase.getReadableDatabase();
		Cursor checkFavorite = db.query("favorites", null, "`url`=?", new String[]{Serial_Addr}, null, null, null);
		if (checkFavorite.getCount()!=0) {
			Favorite = true;
		}
		checkFavorite.close();
		db.close();
		
		AdView adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/**
	 * The favorite item shows the close icon while the series is a favorite, and the plus icon
	 * after being toggled off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.serial_menu, menu);
		
		final MenuItem ic_favorite = menu.findItem(R.id.favorite);
		if (Favorite)
			ic_favorite.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		ic_favorite.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The message, the icon and the database action all use the old value of Favorite,
				// which is inverted only at the end.
				Toast.makeText(
						SerialActivity.this, 
						Favorite ? "Сериал удален из избранного" : "Сериал добавлен в избранное", 
						Toast.LENGTH_SHORT
				).show();
				
				item.setIcon(Favorite ? R.drawable.ic_plus : android.R.drawable.ic_menu_close_clear_cancel);
				
				DataBase dbOpenHelper = new DataBase(SerialActivity.this);
        		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        		if (Favorite) {
        			db.delete("favorites", "`url`=?", new String[]{Serial_Addr});
        		} else {
        			// Title, text and logo are copied from the parser callback's fields, so they
        			// are null if this runs before that callback.
        			ContentValues cv = new ContentValues();
        			cv.put("title", Serial_Title);
        			cv.put("text", Serial_Text);
        			cv.put("logo", Serial_Logo);
        			cv.put("url", Serial_Addr);
        			
        			db.insert("favorites", null, cv);
        		}
        		db.close();
				
				Favorite = !Favorite;
				return true;
			}
		});
		
		return true;
	}

}
