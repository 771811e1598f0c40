package welnetra.testas.du;

import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.j;

class SitesActivity$1 implements e {
      final       SitesActivity activity;

	    SitesActivity$1( SitesActivity activity ) {
          this.activity = activity;
        }
        
        @Override
        public boolean a( j marker ) {
          
          // Returns true only when the marker text was handed to showSiteDialog, otherwise false.
          if ( marker != null && marker.a() != null ) {
            
            // the marker text holds the site id, shows a dialog
            
            activity.showSiteDialog( marker.a() );
            return true;
          }
          
          return false;
        }
      }
