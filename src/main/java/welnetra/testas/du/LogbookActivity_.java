package welnetra.testas.du;

import android.os.Bundle;

import welnetra.testas.du.helpers.MyActivity;

/**
 * Logbook list screen. The x_logbook layout holds the sort_by_id button and the LogbookFragment_
 * that lists the dives; the fragment wires that button to flip the order.
 */
public class LogbookActivity_ extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.x_logbook);
	}
}
