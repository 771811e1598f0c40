/*
 * Sets the CPU radio button to the opposite of the logbook button, keeping one time option chosen;
 * the CPU twin reverses it, and the echo stops because an unchanged setChecked fires no callback.
 */
package welnetra.testas.du;

import android.widget.CompoundButton;
import android.widget.RadioButton;

class LogbookTimeListener implements CompoundButton.OnCheckedChangeListener {
    final       SettingsActivity activity;

    final RadioButton cpu;

  
    LogbookTimeListener( SettingsActivity activity, RadioButton cpu ) {
      this.activity = activity;
      this.cpu = cpu;
    }
    
    @Override
    public void onCheckedChanged( CompoundButton button, boolean isChecked ) {
      cpu.setChecked( !isChecked );
    }
  }
