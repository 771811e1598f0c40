package welnetra.testas.du;

import android.widget.CompoundButton;
import android.widget.RadioButton;

class SettingsActivity$1 implements CompoundButton.OnCheckedChangeListener {
    final       SettingsActivity activity;

    final RadioButton val$cpu;

  
    SettingsActivity$1( SettingsActivity activity, RadioButton val$cpu_ ) {
      this.activity = activity;
      this.val$cpu = val$cpu_;
    }
    
    @Override
    public void onCheckedChanged( CompoundButton button, boolean isChecked ) {
      // Checking logbook unchecks cpu and unchecking it checks cpu, so only one of the pair stays
      // selected.
      val$cpu.setChecked( !isChecked );
    }
  }
