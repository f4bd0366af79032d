/*
 * Feeds a list view with PSI readings: each item is a map holding the strings Id, PSI, Desc and
 * Color. getView writes the first three into the row's labels and paints the row's bgColor layout
 * with a rounded rectangle in that item's color.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PsiAdapter extends BaseAdapter 
{

    Context context;
    ArrayList<HashMap<String, String>> items;
    /**
     * Static and replaced by every new adapter's constructor, so all instances share the inflater
     * of the last context passed in.
     */
    private static LayoutInflater inflater = null;

    public PsiAdapter(Context context, ArrayList<HashMap<String, String>> items) {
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

    /**
     * Reuses convertView when the list offers one and resets every label and the background on
     * each call, so a recycled row keeps nothing of its previous item.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
        {
            vi = inflater.inflate(R.layout.content_psi_row, null);
        }

        TextView LblID = vi.findViewById(R.id.lblLocation);
        TextView LblValue = vi.findViewById(R.id.lblPSIValue);
        TextView LblDesc = vi.findViewById(R.id.lblPSIDesc);

        LinearLayout bgColor = vi.findViewById(R.id.bgColor);

        LblID.setText(items.get(position).get("Id"));
        LblValue.setText(items.get(position).get("PSI"));
        LblDesc.setText(items.get(position).get("Desc"));

        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setShape(GradientDrawable.RECTANGLE);
        // Color must be a string Color.parseColor accepts, such as #RRGGBB; an invalid or missing
        // value makes parseColor throw out of getView.
        bgShape.setColor(Color.parseColor(items.get(position).get("Color")));
        bgShape.setStroke(1, Color.WHITE);
        bgShape.setCornerRadius(15);

        // setBackground exists only from API 16; older devices get the same drawable through the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            bgColor.setBackground(bgShape);
        } else {
            bgColor.setBackgroundDrawable(bgShape);
        }

        return vi;
    }
}
