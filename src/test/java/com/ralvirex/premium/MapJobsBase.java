package com.ralvirex.premium;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/** Helpers of the map and quick pick job tests. */
public abstract class MapJobsBase extends AppTest {

	protected GoogleMap map() {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag("TAXI_PRO_MAP_FRAGMENT")).getMap();
	}

	protected String line(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected void waitForLine1(final String text) {
		waitFor("footer " + text + " (" + line(R.id.txtAddressLine1) + ")", () -> line(R.id.txtAddressLine1).equals(text));
	}

	protected void moveMap(double latitude, double longitude, float zoom) {
		map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
	}

	/** The list of the page shown in the footer. */
	protected ListView footerList() {
		return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.popupContent).getView()
				.findViewById(R.id.lstPickList);
	}

	/** Lays out and draws the screen, so the footer's animations run and its rows get a size. */
	protected void showScreen() {
		View screen = activity.getWindow().getDecorView();
		for (int frame = 0; frame < 3; frame++) {
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
			screen.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
			pump(400);
		}
	}

	/** A tap gives the view the focus, as on a touch screen (Robolectric keeps the activity's focus apart). */
	protected void focus(View view) {
		shadowOf(activity).setCurrentFocus(view);
	}

	protected void clickRow(ListView list, int position) {
		focus(list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		pump(500);
	}

	protected String token() {
		return TaxiProApp.getSession().LOGIN.getToken();
	}
}
