/*
 * Shows the stored event log as a colored list and keeps it current as new events arrive. onCreate
 * loads the newest 100 events and registers the activity as a listener on EventDbs. OnEvent is
 * called on the EventDbs worker thread, so it only posts an EventUpdater to the main-thread
 * Handler, which puts the event at the top of the shared list and refreshes the adapter. onDestroy
 * unregisters and clears the adapter and Handler, so updates arriving late do nothing.
 */
package solredor.Scydo;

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

import solredor.Scydo.EventDbs.Event;
import solredor.Scydo.EventDbs.EventsListener;

public class EventLog extends ListActivity implements EventsListener
{
	/**
	 * The same list object is handed to the adapter, so changes here show up in the list; it is
	 * only changed on the main thread.
	 */
	private ArrayList<Event> events=new ArrayList<Event>();
    private EventArrayAdapter mListAdapter;
    
    /**
     * Created with the activity on the main thread, so posted updaters run there and may touch
     * views.
     */
    Handler mHandler = new Handler();
    
    private class EventUpdater implements Runnable 
    {
    	private Event mEvent;
    	
    	public EventUpdater(Event event) 
    	{
    		mEvent = event;
    	}
    	public void run() 
    	{
    		// An updater posted before onDestroy may run after it; the null adapter makes it a
    		// no-op.
    		if (mListAdapter != null) 
    		{
    			// Index 0 keeps newest first, matching the descending order from GetEvents.
    			events.add(0, mEvent);
    			// refresh the listview
    			mListAdapter.notifyDataSetChanged();
    			EventLog.this.getListView().invalidate();
    		}
    	}
    }
	
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		EditText et=new EditText(this);
		et.setSelection(et.getText().length());
		
		// This is null if the query failed; the log then starts empty, and new events still go in.
		events = EventDbs.instance.GetEvents(100);
		if(events==null) events=new ArrayList<Event>();
		EventDbs.instance.AddListener(this);
		mListAdapter = new EventArrayAdapter(this, R.layout.eventrow, events);
		setListAdapter(mListAdapter);

	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
   }
	
	@Override
	public void onStop() 
	{
		super.onStop();
		
		
	}
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		EventDbs.instance.RemoveListener(this);
		mListAdapter = null;
		mHandler = null;
		
	}
	
	public class EventArrayAdapter extends ArrayAdapter<Event>
	{
		private TextView viewWhen;
		private TextView viewType;
		private TextView viewInfo;
		private LinearLayout linearLayoutRow;
		
		/**
		 * The activity's list; getCount and getItem read it directly.
		 */
		private List<Event> events;
		private Context context;

		private int textViewResourceId;
		
	    private final static String tag = "EventArrayAdapter";
			
		public EventArrayAdapter(Context context, int textViewResourceId, List<Event> objects) 
		{
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.context = context;
			this.events= objects;
		}
		
		@Override
		public int getCount() {
			
			return events == null ? 0 : events.size();
		}

		@Override
		public Event getItem(int position) {
		
			return events == null ? null : events.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Rows recycled by the ListView are reused; a row is inflated only when none is passed
			// in.
			if (row == null) 
			{
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(textViewResourceId, parent, false);
			}
			
			Event event = getItem(position);
			if (event != null) 
			{
				viewWhen = (TextView) row.findViewById(R.id.event_when);
				viewType = (TextView) row.findViewById(R.id.event_type);
				viewInfo = (TextView) row.findViewById(R.id.event_info);
				linearLayoutRow = (LinearLayout) row.findViewById(R.id.event_row);
				
				// Black with white text by default; Phone, Creation, VoipOut and Unspecified get
				// no case below and keep it.
				int bgColor=Color.BLACK;
				int txColor=Color.WHITE;
				
				switch(event.Type)
				{
					case Application:   bgColor=Color.RED; break;
					case Connectivity:  bgColor=Color.CYAN; txColor=Color.BLACK; break;
					case User:          bgColor=Color.MAGENTA; break;
					case P2P:           bgColor=Color.DKGRAY; break;
					case C2DM:          bgColor=Color.GREEN; txColor=Color.BLACK; break;
					case VCCB:          bgColor=Color.BLUE; break;
					case Chat:          bgColor=Color.YELLOW; txColor=Color.BLACK; break;
					default:            break;
				}
				
				linearLayoutRow.setBackgroundColor(bgColor);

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

	@Override
	public void OnEvent(Event e) 
	{

		// Read once, since onDestroy may clear mHandler on the main thread meanwhile.
		Handler handler = mHandler;
		if(handler != null)
		{
			handler.post(new EventUpdater(e));
		}
	}
}
