package welnetra.testas.du;

import android.widget.CompoundButton;
import android.widget.RadioButton;

class SettingsActivity$2 implements CompoundButton.OnCheckedChangeListener {
    final       SettingsActivity activity;

    final RadioButton val$logbook;
  
    SettingsActivity$2( SettingsActivity activity, RadioButton val$logbook_ ) {
      this.activity = activity;
      this.val$logbook = val$logbook_;
    }
    
    @Override
    public void onCheckedChanged( CompoundButton button, boolean isChecked ) {
      // Mirrors the logbook listener: the state of cpu always drives logbook to the opposite
      // state.
      val$logbook.setChecked( !isChecked );
    }
  }
