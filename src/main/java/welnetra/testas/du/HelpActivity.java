package welnetra.testas.du;

import android.os.Bundle;

import welnetra.testas.du.helpers.MyActivity;

/**
 * Help screen: shows the help text of the x_help layout.
 */
public class HelpActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.x_help);
	}
}
