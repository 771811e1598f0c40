package welnetra.testas.du;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.exposure.TimeUtils;
import welnetra.testas.du.helpers.AutoSyncTask.SyncType;
import welnetra.testas.du.helpers.FormUtils;
import welnetra.testas.du.helpers.MyActivity;
import welnetra.testas.du.helpers.SyncHelper;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Certificate form. With a "certificate_id" extra it opens that certificate filled in and saves
 * the change; without one it saves a new certificate. PersonalInfoActivity reloads its list in
 * onResume, so the screen just closes after a successful save.
 */
public class NewCertificateActivity extends MyActivity {

	/**
	 * Columns of the certificates table, in the order of fieldIds.
	 */
	protected static final String[] columns = {"name", "nr", "date", "instructor", "instructor_nr", "company",
			"company_address"};
	protected static final int[] fieldIds = {R.id.cert_name_value, R.id.cert_nr_value, R.id.cert_date_value,
			R.id.cert_instructor_value, R.id.cert_instructor_nr_value, R.id.cert_company_value,
			R.id.cert_company_address_value};

	/**
	 * null for a new certificate.
	 */
	protected String certificateId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.x_new_certificate);

		certificateId = getIntent().getStringExtra("certificate_id");
		if (certificateId != null) {
			HashMap<String, String> certificate = new DiveLogDbManager(this).getCertificate(certificateId);
			for (int i = 0; i < columns.length; i++) {
				((EditText) findViewById(fieldIds[i])).setText(certificate.get(columns[i]));
			}
		}
	}

	/**
	 * Opens a date picker on the date field's "yyyy.MM.dd" value, or on today when it has none.
	 */
	public void pickDate(View view) {
		final EditText field = (EditText) view;
		Calendar c = Calendar.getInstance();
		String[] parts = field.getText().toString().split("\\.");
		if (parts.length == 3) {
			try {
				c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
			} catch (NumberFormatException e) {
				// not a picked date: keep today
			}
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				field.setText(year + "." + TimeUtils.formatTwoDigits(month + 1) + "."
						+ TimeUtils.formatTwoDigits(day));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Adds or updates the certificate, then starts a certificate sync and closes the form.
	 */
	public void saveCertificate(View view) {
		HashMap<String, String> data = new HashMap<String, String>();
		for (int i = 0; i < columns.length; i++) {
			data.put(columns[i], ((EditText) findViewById(fieldIds[i])).getText().toString());
		}

		DiveLogDbManager localDb = new DiveLogDbManager(this);
		boolean saved;
		if (certificateId == null) {
			saved = localDb.addCertificate(data) > 0;
		} else {
			data.put("_id", certificateId);
			saved = localDb.updateCertificate(data);
		}

		if (saved) {
			SyncHelper.startAutoSync(SyncType.CERTIFICATES);
			FormUtils.showToast(this, getString(R.string.certificate_saved_ok), Toast.LENGTH_SHORT);
			finish();
		} else {
			FormUtils.showToast(this, getString(R.string.error_saving_certificate), Toast.LENGTH_SHORT);
		}
	}
}
