/*
 * Map-tap listener that passes each tapped LatLng straight to setLocation on the
 * SpotLocationActivity it was built with, keeping no state besides that activity reference.
 */
package welnetra.testas.du;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

class SpotMapClickListener implements GoogleMap.OnMapClickListener {
      final       SpotLocationActivity activity;

      SpotMapClickListener( SpotLocationActivity activity ) {
        this.activity = activity;
      }
      
      @Override
      public void onMapClick( LatLng latlng ) {
        
        // Each tap replaces the chosen location and the activity result.
        activity.setLocation( latlng );
      }
    }
