/*
 * Binds a list of textimage items to rows built from one custom layout, putting each item's text
 * in a TextView and its bitmap in an ImageView. The collapsed view and the drop-down view share
 * the same binding, so a spinner or list shows identical rows in both places. The list passed in
 * is kept as the same object and read by position on every bind, so items added to it later appear
 * on the next redraw.
 */
package classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.lorveto.weatherwidget_free.R;

public class ListAdapter extends ArrayAdapter<textimage> {
	  private final Context context;
	  /**
	   * Same list object the superclass holds, indexed by the position each get method receives.
	   */
	  private final List<textimage> values;

	  public ListAdapter(Context context, int resource,
			List<textimage> values) {
		  super(context,  R.layout.spinner_layout_custom, values);
		  this.context = context;
		  this.values = values;
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // attachToRoot is false so the parent's layout params apply but the caller adds the
		    // row itself; convertView is not reused, so every call inflates a new row.
		    View rowView = inflater.inflate(R.layout.spinner_layout_custom, parent, false);
		    TextView textView = (TextView) rowView.findViewById(R.id.spinnerTarget_custom);
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView1_custom);
		    textView.setText(values.get(position).text);
		    
		    // A null bitmap leaves the ImageView empty, as for the fourth row MainActivity adds.
		    imageView.setImageBitmap(values.get(position).im);
		   
		    return rowView;
	  }
	  
	  @Override
	  public View getDropDownView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.spinner_layout_custom, parent, false);
		    TextView textView = (TextView) rowView.findViewById(R.id.spinnerTarget_custom);
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView1_custom);
		    textView.setText(values.get(position).text);
		    
		    imageView.setImageBitmap(values.get(position).im);
		  
		    return rowView;
	  }
	}
