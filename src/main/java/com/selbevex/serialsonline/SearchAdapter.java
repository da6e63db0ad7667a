/*
 * Fills search-result rows from a table of string arrays: element 0 is the title, element 1 is
 * HTML text shown with its tags removed, and element 2 is scanned to choose a source number. Each
 * inflated row keeps its three views in a holder in its tag so recycled rows skip the lookups.
 */
package com.selbevex.serialsonline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SearchAdapter extends ArrayAdapter<String[]> {
	private final Activity context;
	private final String[][] data;

	static class ViewHolder {
		public TextView title;
		public TextView source;
		public TextView text;
	}
	
	public SearchAdapter(Activity context, String[][] data) {
		super(context, R.layout.layout_search_line, data);
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.layout_search_line, null, true);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) rowView.findViewById(R.id.searchLineTitle);
			viewHolder.source = (TextView) rowView.findViewById(R.id.searchLineSource);
			viewHolder.text = (TextView) rowView.findViewById(R.id.searchLineText);
			rowView.setTag(viewHolder);
		}
		// The tag is set whenever this adapter inflates a row, so recycled rows from this adapter
		// already carry a holder.
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.title.setText(data[position][0]);
		// A third element containing "kinogo.net" gives 3 and one containing "serialu.net" gives
		// 2. Anything else gives 1.
		int isource = (data[position][2].indexOf("kinogo.net")!=-1)?3:((data[position][2].indexOf("serialu.net")!=-1)?2:1);
		holder.source.setText("[Источник: "+isource+"]");
		// The non-greedy pattern removes each tag on its own, so "<b>a</b> b" becomes "a b".
		holder.text.setText(data[position][1].replaceAll("(<.*?>)",""));
		return rowView;
	}

}
