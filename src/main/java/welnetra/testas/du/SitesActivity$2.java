package welnetra.testas.du;

import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;

class SitesActivity$2 implements ViewTreeObserver.OnGlobalLayoutListener {
          final       SitesActivity activity;

	      final int val$padding;
          
          SitesActivity$2( SitesActivity activity, int val$padding_ ) {
            this.activity = activity;
            this.val$padding = val$padding_;            
          }
          
          
          @Override
          public void onGlobalLayout() {
            
            // Runs after layout so the fragment view has a size. fitBoundsOnLayout registers this
            // listener only while bounds is non-null.
            activity.map.moveCamera( CameraUpdateFactory.newLatLngBounds( activity.bounds.build(), val$padding ));
          }
        }
