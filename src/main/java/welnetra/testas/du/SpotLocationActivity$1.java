package welnetra.testas.du;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

class SpotLocationActivity$1 implements GoogleMap.OnMapClickListener {
      final       SpotLocationActivity activity;

      SpotLocationActivity$1( SpotLocationActivity activity ) {
        this.activity = activity;
      }
      
      @Override
      public void onMapClick( LatLng latlng ) {
        
        // Each tap replaces the chosen location and the activity result.
        activity.setLocation( latlng );
      }
    }
