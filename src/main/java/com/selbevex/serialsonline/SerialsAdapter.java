/*
 * Binds each String[] row to a list item: element 0 is shown as bold HTML, 1 as HTML, 2 as plain
 * text and 4 is the logo URL. The optional element 5 is the logo Referer. ViewHolder caches the
 * child views on the row's tag, so recycled rows skip the lookups.
 */
package com.selbevex.serialsonline;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SerialsAdapter extends ArrayAdapter<String[]> {
	private final Activity context;
	private final String[][] data;
	
	public SerialsAdapter(Activity context, String[][] data) {
		super(context, R.layout.layout_serial_line, data);
		this.context = context;
		this.data = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		if (rowView == null) {
			rowView= context.getLayoutInflater().inflate(R.layout.layout_serial_line, null, true);
			viewHolder = new ViewHolder();
			viewHolder.logo = (ImageView)rowView.findViewById(R.id.lineLogo);
			viewHolder.title = (TextView)rowView.findViewById(R.id.lineTitle);
			viewHolder.text = (TextView)rowView.findViewById(R.id.lineText);
			viewHolder.added = (TextView)rowView.findViewById(R.id.lineAdded);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		
		viewHolder.title.setText(Html.fromHtml("<b>"+data[position][0]+"</b>"));
		viewHolder.text.setText(Html.fromHtml(data[position][1]));
		viewHolder.added.setText(data[position][2]);
		
		// Clearing first stops a recycled row from showing the previous row's logo while the new
		// one loads. Rows of length 6 send element 5 as Referer, and other rows send the logo URL
		// itself.
		viewHolder.logo.setImageBitmap(null);
		new SimpleNetworkImage(context, viewHolder.logo, new String[]{data[position][4], data[position].length == 6 ? data[position][5] : data[position][4]});

		return rowView;
	}
	
	static class ViewHolder {
	    public ImageView logo;
	    public TextView title;
	    public TextView text;
	    public TextView added;
	}
}
