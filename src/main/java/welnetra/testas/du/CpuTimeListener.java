/*
 * Sets the logbook radio button to the opposite of the CPU button, keeping one time option chosen;
 * the logbook twin reverses it, and the echo stops because an unchanged setChecked fires no
 * callback.
 */
package welnetra.testas.du;

import android.widget.CompoundButton;
import android.widget.RadioButton;

class CpuTimeListener implements CompoundButton.OnCheckedChangeListener {
    final       SettingsActivity activity;

    final RadioButton logbook;
  
    CpuTimeListener( SettingsActivity activity, RadioButton logbook ) {
      this.activity = activity;
      this.logbook = logbook;
    }
    
    @Override
    public void onCheckedChanged( CompoundButton button, boolean isChecked ) {
      logbook.setChecked( !isChecked );
    }
  }
