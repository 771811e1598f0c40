/*
 * Handles the save button of the coordinate entry dialog: reads the latitude and longitude fields
 * as raw strings and hands them to the spot activity, which parses and checks them.
 */
package welnetra.testas.du;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class CoordinatesSaveListener implements View.OnClickListener {
      final       SpotLocationActivity activity;

	  final Dialog dialog;

      CoordinatesSaveListener( SpotLocationActivity activity, Dialog dialog ) {
        this.activity = activity;
        this.dialog = dialog;
      }
      
			@Override
			public void onClick( View v ) {
			  
			  EditText tv = (EditText) dialog.findViewById( R.id.latitude );
			  
			  String lat = tv.getText().toString();
			  
			  tv = (EditText) dialog.findViewById( R.id.longtitude );

			  String lng = tv.getText().toString();
			  
				// The dialog closes only after the activity accepts the pair; on rejection it
				// stays open so the user can correct the fields.
				if ( activity.applyCoordinates( lat, lng )) {

				  dialog.dismiss();
				}
			}
    }
