/*
 * Opens the site info dialog when a marker with a title is tapped, using the title as the site id
 * that addSiteMarkers wrote into it.
 */
package welnetra.testas.du;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class SiteMarkerClickListener implements GoogleMap.OnMarkerClickListener {
      final       SitesActivity activity;

	    SiteMarkerClickListener( SitesActivity activity ) {
          this.activity = activity;
        }
        
        @Override
        public boolean onMarkerClick( Marker marker ) {
          
          if ( marker != null && marker.getTitle() != null ) {
            
            // the marker text holds the site id, shows a dialog
            
            activity.showSiteDialog( marker.getTitle() );
            // Returning true consumes the tap, so the map skips its default marker handling;
            // untitled markers fall through with false.
            return true;
          }
          
          return false;
        }
      }
