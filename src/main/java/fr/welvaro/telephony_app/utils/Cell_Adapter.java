package fr.welvaro.telephony_app.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.welvaro.telephony_app.R;

import java.util.List;

/**
 * Shows each Cell as a header/value row from R.layout.cell_data.
 */
public class Cell_Adapter extends ArrayAdapter<Cell> {

    public Cell_Adapter(Context context, List<Cell> cell) {
        // Resource id 0 because getView inflates its own layout.
        super(context, 0, cell);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null; // view lookup cache stored in tag

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_data, parent, false);
        }
        // Recycled views carry their holder in the tag; fresh ones get one below.
        viewHolder = (ViewHolder) convertView.getTag();
        // ViewHolder pattern : évite de refaire findViewById à chaque fois
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.head = convertView.findViewById(R.id.header);
            viewHolder.data = convertView.findViewById(R.id.data);
            convertView.setTag(viewHolder);
        }

        // Get the data item for this position
        final Cell cell = getItem(position);

        // "requis" marks values the API level cannot provide. Colour is set in both branches since
        // a recycled view keeps its last colour.
        if (cell.getData().contains("requis")) {
            viewHolder.data.setTextColor(Color.GRAY);
        } else {
            viewHolder.data.setTextColor(Color.BLACK);
        }
        // Populate the data into the template view using the data object
        viewHolder.head.setText(cell.getHead());
        viewHolder.data.setText(cell.getData());

        // Return the completed view to render on screen
        return convertView;
    }

    private static class ViewHolder {
        public TextView head;
        public TextView data;
    }
}
