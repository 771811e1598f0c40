package welnetra.testas.du;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.DialogHelper;
import welnetra.testas.du.helpers.SyncHelper;

class SitesActivity$4 implements View.OnClickListener {
    final       SitesActivity activity;

    final Context val$mainContext;

    final Dialog val$dialog;

    final String val$site;

    final FragmentActivity val$containingActivity;
  
    SitesActivity$4( SitesActivity activity, Context val$mainContext_, Dialog val$dialog_, String val$site_, FragmentActivity val$containingActivity_ ) {
      this.activity = activity;
      this.val$mainContext = val$mainContext_;
      this.val$dialog = val$dialog_;
      this.val$site = val$site_;
      this.val$containingActivity = val$containingActivity_;
    }
    
    @Override
    public void onClick( View v ) {
      
      boolean mustBuy = false;
      
      // Once hasEnoughLogs reports true the user must buy. The site dialog stays open and the
      // stock dialog is shown instead.
      if ( SyncHelper.hasEnoughLogs( val$mainContext )) {
        mustBuy = true;
      }
      
      if ( ! mustBuy  ) {
        Analytics.logEvent( "Sites - New dive." );      // statistics
        
        // The site dialog is dismissed only on this branch, before the form starts. In the
        // purchase branch it is left open.
        val$dialog.dismiss();
        Intent diveForm = new Intent( val$mainContext, NewLogEntryActivity.class );
        diveForm.putExtra( "preset_Site", val$site );    // preset the site in the form
        val$mainContext.startActivity( diveForm );

        
      } else {
        
        DialogHelper.showExceededStockDialog( val$containingActivity, false );
      }
    }
  }
