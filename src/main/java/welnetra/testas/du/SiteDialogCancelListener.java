/*
 * Closes the site info dialog when its cancel button is clicked; no other state changes.
 */
package welnetra.testas.du;

import android.app.Dialog;
import android.view.View;

class SiteDialogCancelListener implements View.OnClickListener {
    final       SitesActivity activity;

    final Dialog dialog;
  
    SiteDialogCancelListener( SitesActivity activity, Dialog dialog ) {
      this.activity = activity;
      this.dialog = dialog;
    }
    
    @Override
    public void onClick( View v ) {
      dialog.dismiss();
    }
  }
