/*
 * Once the map view has been laid out, moves the sites map camera so that every collected marker
 * position fits, inset by the given padding in pixels.
 */
package welnetra.testas.du;

import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;

class FitBoundsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
          final       SitesActivity activity;

	      final int padding;
          
          FitBoundsLayoutListener( SitesActivity activity, int padding ) {
            this.activity = activity;
            this.padding = padding;            
          }
          
          
          @Override
          public void onGlobalLayout() {
            
            // Waiting for layout matters here: a bounds camera update with padding needs the map
            // view's measured size.
            activity.map.moveCamera( CameraUpdateFactory.newLatLngBounds( activity.bounds.build(), padding ));
          }
        }
