/*
 * Shows each Country either in a two-field row or, for a bare TextView layout, through
 * ArrayAdapter's own text view. getView fills the two-field row. getDropDownView reuses that row
 * while the drop-down layout is still the row layout, and hands over to ArrayAdapter once a
 * different one is set.
 */
package solredor.Scydo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Country rows: name and "+prefix" in R.id.country_name and R.id.country_abbrev, or the name alone
 * when the layout is a bare TextView. The items keep the order they are given in.
 */
public class CountryArrayAdapter extends ArrayAdapter<Country>
{
	private int m_iResource;
	private int m_iDropDownResource;

	public CountryArrayAdapter(Context context, int resource, List<Country> objects)
	{
		super(context, resource, objects);
		m_iResource = resource;
		// The drop-down starts as the row layout, so the list and the open spinner look the same
		// until setDropDownViewResource changes it.
		m_iDropDownResource = resource;
	}

	@Override
	public void setDropDownViewResource(int resource)
	{
		super.setDropDownViewResource(resource);
		// Kept so getDropDownView can tell whether a different layout was chosen; setting the row
		// layout itself again counts as unchanged.
		m_iDropDownResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// A recycled row is refilled instead of inflated again.
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The parent is given for its layout params, but the row is not attached; the list
			// does that.
			row = inflater.inflate(m_iResource, parent, false);
		}

		TextView viewName = (TextView) row.findViewById(R.id.country_name);
		// A bare TextView row gets Country.toString(), the name, from ArrayAdapter
		if (viewName == null)
			return super.getView(position, row, parent);

		Country country = getItem(position);
		// A null item leaves the row's old text in place; otherwise a layout with country_name
		// must also hold country_abbrev, or the following line throws NullPointerException.
		if (country != null)
		{
			viewName.setText(country.Name);
			((TextView) row.findViewById(R.id.country_abbrev)).setText("+" + country.Prefix);
		}
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// A drop down resource set by the caller is a plain TextView showing Country.toString()
		if (m_iDropDownResource != m_iResource)
			return super.getDropDownView(position, convertView, parent);
		return getView(position, convertView, parent);
	}
}
