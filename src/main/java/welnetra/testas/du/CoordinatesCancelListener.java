/*
 * Closes the coordinate entry dialog when its cancel button is clicked, without passing any
 * coordinates to the map activity it holds.
 */
package welnetra.testas.du;

import android.app.Dialog;
import android.view.View;

class CoordinatesCancelListener implements View.OnClickListener {
      final       SpotLocationActivity activity;

	  final Dialog dialog;

      CoordinatesCancelListener( SpotLocationActivity activity, Dialog dialog ) {
        this.activity = activity;
        this.dialog = dialog;
      }
      
			@Override
			public void onClick( View v ) {
			  
				dialog.dismiss();
			}
    }
