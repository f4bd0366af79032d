/*
 * Feeds a list view with station rows: each map item supplies Id, Location, Distance and Health
 * strings. They are shown as a label of the form (Id) Location, a distance label and an icon whose
 * rounded background color follows Health.
 */
package com.rallelio.sirent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class StationsAdapter extends BaseAdapter 
{

	Context context;
	ArrayList<HashMap<String, String>> items;
	/**
	 * Static and replaced by every new adapter's constructor, so all instances share the inflater
	 * of the last context passed in.
	 */
	private static LayoutInflater inflater = null;

	public StationsAdapter(Context context, ArrayList<HashMap<String, String>> items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() 
	{
		return items.size();
	}

	public Object getItem(int position) 
	{
		return items.get(position);
	}

	public long getItemId(int position) 
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		if (convertView == null)
		{
			vi = inflater.inflate(R.layout.content_stations_row, null);
		}

		TextView LblID = vi.findViewById(R.id.lblLocation);
		TextView LblDistance = vi.findViewById(R.id.lblDistance);
		ImageView imgIcon = vi.findViewById(R.id.imgViewIcon);

		// A missing key yields null from the map, and string joining prints it as the text null,
		// for example (null) followed by the location.
		LblID.setText("("+items.get(position).get("Id")+") "+items.get(position).get("Location"));
		LblDistance.setText(items.get(position).get("Distance"));

		// Health must not be null, since equals is called on it. Only working turns the icon
		// green; intermittent and any other value keep the default yellow.
		String sHealth = items.get(position).get("Health");
		String mHealthColor = "#e6e600"; // default : yellow

		if (sHealth.equals("working"))
			mHealthColor = "#008000"; // green
		else if (sHealth.equals("intermittent"))
			mHealthColor = "#e6e600"; // yellow

		GradientDrawable bgShape = new GradientDrawable();
		bgShape.setShape(GradientDrawable.RECTANGLE);
		bgShape.setColor(Color.parseColor(mHealthColor));
		bgShape.setStroke(1, Color.WHITE);
		// A radius of 50 rounds the icon background far more strongly than the PSI rows' radius of
		// 15.
		bgShape.setCornerRadius(50);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			imgIcon.setBackground(bgShape);
		} else {
			imgIcon.setBackgroundDrawable(bgShape);
		}

		return vi;
	}
}
