/*
 * Adapts a string array into dialog list rows: each row inflates the dialogoption layout and shows
 * the string at its position in the tlabel text view.
 */
package com.garsalor.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CustomDialogAdapter extends ArrayAdapter<String> {
	String[] options;
	
	public CustomDialogAdapter(Context context, int textViewResourceId,	String[] objects)
	{
		super(context, textViewResourceId, objects);
		options=objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater=(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// convertView is ignored, so every call inflates a new row.
		View mygroup = inflater.inflate(R.layout.dialogoption, null);
		
		TextView txtTitle = mygroup.findViewById(R.id.tlabel);
        txtTitle.setText(options[position]);
		
		return mygroup;
	}
	
}
