package welnetra.testas.du;

import com.google.android.gms.maps.d;
import com.google.android.gms.maps.model.LatLng;

class SpotLocationActivity$1 implements d {
      final       SpotLocationActivity activity;

      SpotLocationActivity$1( SpotLocationActivity activity ) {
        this.activity = activity;
      }
      
      @Override
      public void a( LatLng latlng ) {
        
        // Each tap replaces the chosen location and the activity result.
        activity.setLocation( latlng );
      }
    }
