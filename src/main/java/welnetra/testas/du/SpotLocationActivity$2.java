package welnetra.testas.du;

import android.app.Dialog;
import android.view.View;

class SpotLocationActivity$2 implements View.OnClickListener {
      final       SpotLocationActivity activity;

	  final Dialog val$dialog;

      SpotLocationActivity$2( SpotLocationActivity activity, Dialog val$dialog_ ) {
        this.activity = activity;
        this.val$dialog = val$dialog_;
      }
      
			@Override
			public void onClick( View v ) {
			  
				// Cancel closes the dialog without changing the location or the result.
				val$dialog.dismiss();
			}
    }
