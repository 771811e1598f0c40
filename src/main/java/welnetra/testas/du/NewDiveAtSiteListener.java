/*
 * Handles the new-dive button in a site info dialog. If the sync helper reports enough logs
 * already, it shows the exceeded-stock dialog and leaves the site dialog open. Otherwise it logs
 * an analytics event, closes the dialog and opens the new log entry form with this site preset.
 * The site string is the id that the marker click listener read from the tapped marker's title.
 */
package welnetra.testas.du;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.DialogHelper;
import welnetra.testas.du.helpers.SyncHelper;

class NewDiveAtSiteListener implements View.OnClickListener {
    final       SitesActivity activity;

    final Context mainContext;

    final Dialog dialog;

    final String site;

    final FragmentActivity containingActivity;
  
    NewDiveAtSiteListener( SitesActivity activity, Context mainContext, Dialog dialog, String site, FragmentActivity containingActivity ) {
      this.activity = activity;
      this.mainContext = mainContext;
      this.dialog = dialog;
      this.site = site;
      this.containingActivity = containingActivity;
    }
    
    @Override
    public void onClick( View v ) {
      
      boolean mustBuy = false;
      
      // mustBuy becomes true only when the stored log count is already enough, and that sends
      // control to the else branch instead of the form.
      if ( SyncHelper.hasEnoughLogs( mainContext )) {
        mustBuy = true;
      }
      
      if ( ! mustBuy  ) {
        Analytics.logEvent( "Sites - New dive." );      // statistics
        
        dialog.dismiss();
        Intent diveForm = new Intent( mainContext, NewLogEntryActivity.class );
        diveForm.putExtra( "preset_Site", site );    // preset the site in the form
        mainContext.startActivity( diveForm );

        
      } else {
        
        // The false argument is passed straight to the helper, and the site dialog is not
        // dismissed on this path.
        DialogHelper.showExceededStockDialog( containingActivity, false );
      }
    }
  }
