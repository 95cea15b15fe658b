package com.ralvirex.premium.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter whose last item is a hint. It is left out of getCount, so the drop-down never
 * lists it, but a Spinner set to position getCount() still shows it as the selection.
 */
public class HintArrayAdapter<T> extends ArrayAdapter<T> {

	public HintArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	public HintArrayAdapter(Context context, int resource, T[] objects) {
		super(context, resource, objects);
	}

	@Override
	public int getCount() {
		return super.getCount() - 1;
	}
}
