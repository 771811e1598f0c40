package welnetra.testas.du;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class SpotLocationActivity$3 implements View.OnClickListener {
      final       SpotLocationActivity activity;

	  final Dialog val$dialog;

      SpotLocationActivity$3( SpotLocationActivity activity, Dialog val$dialog_ ) {
        this.activity = activity;
        this.val$dialog = val$dialog_;
      }
      
			@Override
			public void onClick( View v ) {
			  
			  EditText tv = (EditText) val$dialog.findViewById( R.id.latitude );
			  
			  String lat = tv.getText().toString();
			  
			  tv = (EditText) val$dialog.findViewById( R.id.longtitude );

			  String lng = tv.getText().toString();
			  
				// The dialog closes only when the coordinates were accepted. On empty or bad input
				// it stays open for correction.
				if ( activity.applyCoordinates( lat, lng )) {

				  val$dialog.dismiss();
				}
			}
    }
