/*
 * Renders a list of ContactData rows from the contact_row layout, showing each contact's name and
 * a small call icon only for contacts whose isScydoContact is true.
 */
package solredor.Scydo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import shared.Data.ContactData;

class ContactAdapter extends ArrayAdapter<ContactData> {
	public ContactAdapter(Context context, int textViewResourceId, ArrayList<ContactData> items) {
		super(context, textViewResourceId, items);
		this.mItems = items;
		this.m_cContext = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row view is reused and the layout is inflated only when none is passed in, so
		// each row field must be set again below.
		if (v == null) {
			final LayoutInflater inflater = (LayoutInflater)m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.contact_row, null);
		}
		ContactData o = mItems.get(position);
		if (o != null) {
			final TextView tvName = (TextView) v.findViewById(R.id.contact_row_text);
			final ImageView ivBackIcon = (ImageView) v.findViewById(R.id.contact_row_backicon);
			
			if (tvName != null) {
				tvName.setText(o.getName());
			}
			
			if (ivBackIcon != null) {
				if (o.isScydoContact()) {
					ivBackIcon.setImageResource(R.drawable.contact_call_small);
					ivBackIcon.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the icon's space so names stay aligned; setting visibility
					// on every call stops a recycled row from keeping an old icon.
					ivBackIcon.setVisibility(View.INVISIBLE);
				}
			}
		}
		return v;
	}
	
	private ArrayList<ContactData> mItems;
	Context m_cContext;
}
