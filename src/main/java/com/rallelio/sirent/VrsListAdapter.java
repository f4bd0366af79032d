/*
 * Adapts a list of string maps, one per VRS entry, to content_vrs_row rows showing login name,
 * organisation, solution quality and distance. getView reuses a recycled row when it gets one and
 * rebinds all four labels every time.
 */
package com.rallelio.sirent;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class VrsListAdapter extends BaseAdapter
{

    Context context;
    ArrayList<HashMap<String, String>> items;
    /**
     * This field is static, so each new adapter replaces the inflater that all instances share.
     */
    private static LayoutInflater inflater = null;

    public VrsListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        // The caller's list is kept, not copied, so later changes to it show after
        // notifyDataSetChanged.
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
        // The position serves as the id, so ids change when items move.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Only a missing row is inflated. A recycled row has all four labels overwritten below, so
        // no text from an earlier row remains.
        if (convertView == null)
        {
            vi = inflater.inflate(R.layout.content_vrs_row, null);
        }

        TextView LblLogin = vi.findViewById(R.id.lblLogin);
        TextView LblOrg = vi.findViewById(R.id.lblOrg);
        TextView LblQuality = vi.findViewById(R.id.lblQuality);
        TextView LblDistance = vi.findViewById(R.id.lblDistance);

        LblLogin.setText(items.get(position).get("LoginName"));
        // Decoded as the VRS info window does, so entities in the name show as plain text.
        LblOrg.setText(Html.fromHtml(items.get(position).get("Organization")).toString());
        LblQuality.setText(items.get(position).get("SolutionTypeDesc"));
        LblDistance.setText(items.get(position).get("Distance"));

        return vi;
    }
}
