package welnetra.testas.du;

import android.app.Dialog;
import android.view.View;

class SitesActivity$3 implements View.OnClickListener {
    final       SitesActivity activity;

    final Dialog val$dialog;
  
    SitesActivity$3( SitesActivity activity, Dialog val$dialog_ ) {
      this.activity = activity;
      this.val$dialog = val$dialog_;
    }
    
    @Override
    public void onClick( View v ) {
      // Cancel only dismisses the dialog, and no entry is created.
      val$dialog.dismiss();
    }
  }
