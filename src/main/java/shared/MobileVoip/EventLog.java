/*
 * Shows the event log as a list: on creation it loads the newest 100 stored events and registers
 * with EventDbs for new ones. New events arrive on the EventDbs worker thread, so OnEvent posts
 * them to a Handler created with the activity. The posted EventUpdater inserts each one at the top
 * of the same list the adapter reads, which keeps the list newest first. onDestroy unregisters and
 * nulls the handler and the adapter, so late callbacks do nothing.
 */
package shared.MobileVoip;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.EventDbs.Event;

public class EventLog extends ListActivity implements EventDbs.EventsListener 
{
    private EventArrayAdapter             mListAdapter ; 
    private ArrayList<Event> 			  events = new ArrayList<Event>() ;
	/**
	 * Created along with the activity on the UI thread, so posted runnables run there.
	 */
	Handler                               mHandler =  new Handler();
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        
        EditText et = new EditText(this);
        et.setSelection(et.getText().length()) ;
        
        // Newest first, the order EventUpdater keeps; a failed query yields an empty list, not
        // null.
        events = EventDbs.instance.GetEvents(100);
        EventDbs.instance.AddListener(this);
        
		// The adapter keeps this same list object, so events added to it in EventUpdater show
		// after notifyDataSetChanged.
		mListAdapter = new EventArrayAdapter(EventLog.this, MobileApplication.mR_layout_eventrow, events) ;
        setListAdapter(mListAdapter);
    }

    //=============================================================
	//                  STATE SWITCHING OVERRIDES
	//=============================================================
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();  
    }    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Stops further OnEvent calls; one already under way is caught by the null checks on the
        // handler and the adapter.
        EventDbs.instance.RemoveListener(this) ;
        this.mListAdapter   = null ;
        this.mHandler       = null ;
    }

	@Override
	public void OnEvent(Event event)
    {
    	// Called on the worker thread; the list itself is only touched from the posted runnable.
    	if(mHandler !=null)
		{
    		mHandler.post(new EventUpdater(event)) ;
		}
    }
	
	private class EventUpdater implements Runnable
	{
		private Event mEvent ;
		public  EventUpdater(Event event)
		{ mEvent = event ; }
		public void run()
		{
			if(mListAdapter !=null)
			{
				// Index 0 keeps the newest event on top.
				events.add(0, mEvent);
				mListAdapter.notifyDataSetChanged();
				EventLog.this.getListView().invalidate();
			}
		}
	}
    
    @SuppressWarnings("unchecked")
	public class EventArrayAdapter extends ArrayAdapter<Event>
    {
        private static final String tag         = "EventArrayAdapter";
        private       List<Event> events;
        private       int textViewResourceId ;
        private       Context context;
        private       TextView     viewWhen;
        private       TextView     viewType;
        private       TextView     viewInfo;
        private       LinearLayout linearLayoutRow ;

        public EventArrayAdapter(Context context, int textViewResourceId, List<Event> objects) 
        {
                super(context, textViewResourceId, objects);
                this.textViewResourceId = textViewResourceId ;
                this.context    = context;
                this.events     = objects;
        }

        @Override
        public int getCount() 
        {
                // Counts from the list handed in, so events added to it directly are seen without
                // calling add on the adapter.
                return ((events == null) ? 0 : events.size());
        }

        @Override
        public Event getItem(int position) 
        {
                return ((events == null) ? null : events.get(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
                View row = convertView;
                if (row == null) {
                	 LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                         // A recycled row is reused as it is; only a null convertView is inflated.
                         row = inflater.inflate(textViewResourceId, parent, false);
                }
                Event event = getItem(position);
                if (event != null) 
                {
                	viewWhen = (TextView)row.findViewById(MobileApplication.mR_id_event_when);
                	viewType = (TextView)row.findViewById(MobileApplication.mR_id_event_type);
                    viewInfo = (TextView)row.findViewById(MobileApplication.mR_id_event_info);
                    linearLayoutRow = (LinearLayout)row.findViewById(MobileApplication.mR_id_event_row);
                    
			        int bgColor = Color.BLACK ;
			        int txColor = Color.WHITE ;
			        // Phone, Creation, VoipOut and Unspecified keep the black background and white
			        // text.
			        switch(event.Type)
			        {
			        case Application : bgColor = Color.RED ;       break ;
			        case Connectivity: bgColor = Color.CYAN ;      txColor = Color.BLACK ; break ;
			        case User        : bgColor = Color.MAGENTA ;   break ;
			        case P2P         : bgColor = Color.DKGRAY ;    break ;
			        case C2DM        : bgColor = Color.GREEN ;     txColor = Color.BLACK ; break ;
			        case VCCB        : bgColor = Color.BLUE ;      break ;
			        }
			        linearLayoutRow.setBackgroundColor(bgColor);
                	 
                    // The time is locale-formatted, and the type column shows the three-letter
                    // abbreviation.
                    viewWhen.setText(event.When.toLocaleString());
                    viewWhen.setTextColor(txColor);
                    viewType.setText(event.Type.abbriviation());
                    viewType.setTextColor(txColor);
                    viewInfo.setText(event.Info);
                    viewInfo.setTextColor(txColor);
                }
                return row;
        }
    }
}
