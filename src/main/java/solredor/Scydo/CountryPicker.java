/*
 * Lets the user pick a country from PhoneValidation's list and returns its iso, prefix and name as
 * a RESULT_OK result before closing.
 */
package solredor.Scydo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import shared.MobileVoip.Debug;

public class CountryPicker extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);

		setTitle("Select your country");
		CountryArrayAdapter adapter = new CountryArrayAdapter(getApplicationContext(), R.layout.country_listitem, PhoneValidation.instance.GetCountryList());
		
		ListView lv = (ListView) findViewById(R.id.countryLV);
		lv.setFastScrollEnabled(true);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				try{
					// The clicked position is looked up again in GetCountryList, so this relies on
					// the adapter showing that list in the same order.
					Country country = PhoneValidation.instance.GetCountryList().get(arg2);
					// return country data
					Intent resultIntent = new Intent();
					resultIntent.putExtra("iso", country.Iso);
					resultIntent.putExtra("prefix", country.Prefix);
					resultIntent.putExtra("name", country.Name);
					setResult(Activity.RESULT_OK, resultIntent);
				    finish();					
				}
				catch(Throwable t){
					// On failure the error is logged, and the picker stays open with no result
					// set.
					Debug.Trace(this, "onItemClick - Throwable caught: %s", t.toString());						
				}
			}
		});			
	}
}
