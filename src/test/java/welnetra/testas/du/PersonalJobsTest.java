/*
 * Robolectric tests for the personal info screen: fields and birthdate kept across visits, avatar
 * picking, and adding, editing and deleting certificates. openPersonalInfo reaches the screen from
 * home and returns its controller, so tests can drive pause, stop and resume, the points at which
 * saved data and lists are checked. Native graphics mode gives real bitmap pixels, so the avatar's
 * rounded shape can be measured.
 */
package welnetra.testas.du;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.ImageHelper;
import welnetra.testas.du.helpers.PersonalInfoStore;
import welnetra.testas.du.helpers.Prefs;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalJobsTest extends AppTestCase {

    /**
     * Returns the controller after setup so the caller can drive later lifecycle steps. Each call
     * opens a fresh screen.
     */
    ActivityController<PersonalInfoActivity> openPersonalInfo() {
        Sample2Activity home = startHome();
        home.showPersonalInfo(null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PersonalInfoActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PersonalInfoActivity.class, next).setup();
    }

    /**
     * DatePickerDialog months start at 0, so (1985, 0, 7) is shown as "1985.01.07". Idling lets
     * work queued by the OK click run.
     */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void personalFieldsAndBirthdateAreKeptAndShownAgain() {
        ActivityController<PersonalInfoActivity> screen = openPersonalInfo();
        PersonalInfoActivity info = screen.get();
        ((EditText) info.findViewById(R.id.name_value)).setText("Ona");
        ((EditText) info.findViewById(R.id.blood_type_value)).setText("A+");
        info.findViewById(R.id.birthdate_value).performClick();
        pickDate(1985, 0, 7);
        assertEquals("1985.01.07", text(info, R.id.birthdate_value));
        // After pause and stop the name is found in PersonalInfoStore, and a fresh screen shows
        // all three values again.
        screen.pause().stop();
        assertEquals("Ona", PersonalInfoStore.getString("name", null));

        PersonalInfoActivity again = openPersonalInfo().get();
        assertEquals("Ona", text(again, R.id.name_value));
        assertEquals("A+", text(again, R.id.blood_type_value));
        assertEquals("1985.01.07", text(again, R.id.birthdate_value));
    }

    /**
     * Taps the avatar, picks item 0 (gallery), expects a GET_CONTENT request, answers it with a
     * solid-colour picture and returns the bitmap then displayed.
     */
    static Bitmap avatar(PersonalInfoActivity info, int color) {
        info.findViewById(R.id.avatar_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent request = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // PhotoJobsTest.galleryPicture serves a PNG of that colour under a content Uri.
        shadowOf(info).receiveResult(request, Activity.RESULT_OK, new Intent().setData(PhotoJobsTest.galleryPicture(color)));
        return ((BitmapDrawable) ((ImageView) info.findViewById(R.id.avatar_image)).getDrawable()).getBitmap();
    }

    @Test
    public void pickedAvatarShowsRoundedAndReplacesTheOldOne() {
        PersonalInfoActivity info = openPersonalInfo().get();
        avatar(info, Color.BLUE);
        DiveLogDbManager db = new DiveLogDbManager(info);
        // The first avatar's filename is kept to prove that the second one replaces it.
        String first = db.getRelatedFilenames("avatar", "1", "local", false).get(0);

        Bitmap shown = avatar(info, Color.RED);
        // The corner pixel is fully transparent, showing the rounded crop, while the centre is
        // close to pure red.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.red(centre) > 240 && Color.blue(centre) < 16);
        // Only one avatar link remains, under a new name, and the old file is deleted.
        ArrayList<String> avatars = db.getRelatedFilenames("avatar", "1", "any", false);
        assertEquals(1, avatars.size());
        assertFalse(first.equals(avatars.get(0)));
        assertFalse(new File(new ImageHelper(info).getFilePath("avatar", first)).exists());
    }

    @Test
    public void certificatesAreAddedEditedAndDeleted() {
        ActivityController<PersonalInfoActivity> screen = openPersonalInfo();
        PersonalInfoActivity info = screen.get();
        info.addNewCertificate(null);
        NewCertificateActivity form = MapJobsTest.follow(info, NewCertificateActivity.class);
        // Values follow the order of NewCertificateActivity.fieldIds. Index 2 is null because that
        // field is set through the date picker, where (2019, 5, 1) becomes "2019.06.01".
        String[] values = {"Open Water", "OW-1", null, "Jonas", "I-7", "DiveCo", "Main st. 1"};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                ((EditText) form.findViewById(NewCertificateActivity.fieldIds[i])).setText(values[i]);
            }
        }
        form.findViewById(R.id.cert_date_value).performClick();
        pickDate(2019, 5, 1);
        form.saveCertificate(null);
        assertTrue(form.isFinishing());

        // After pause and resume the list shows the saved certificate.
        screen.pause().resume();
        ListView list = (ListView) info.findViewById(R.id.cert_list);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping row 0 opens the form prefilled with every stored value.
        list.performItemClick(null, 0, 0);
        NewCertificateActivity edit = MapJobsTest.follow(info, NewCertificateActivity.class);
        values[2] = "2019.06.01";
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], text(edit, NewCertificateActivity.fieldIds[i]));
        }
        ((EditText) edit.findViewById(R.id.cert_name_value)).setText("Advanced");
        // Saving the edit updates the same record, so the count stays at 1.
        edit.saveCertificate(null);
        DiveLogDbManager db = new DiveLogDbManager(info);
        assertEquals(1, db.getAllCertificates().size());
        assertEquals("Advanced", db.getAllCertificates().get(0).get("name"));

        String id = db.getAllCertificates().get(0).get("_id");
        // Links of two types under the same id: deletion must remove only the certificate link.
        db.addImageLink("certificate", id, "card.jpg", true, false);
        db.addImageLink("logbook", id, "dive.jpg", true, false);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.yes_button).performClick();
        assertFalse(ask.isShowing());
        assertEquals(0, db.getAllCertificates().size());
        assertEquals(0, list.getAdapter().getCount());
        // The deleted id is recorded in prefs under "deleted_certificates".
        assertEquals(id, Prefs.getString("deleted_certificates", null));
        assertTrue(db.getRelatedFilenames("certificate", id, "any", false).isEmpty());
        assertEquals(Arrays.asList("dive.jpg"), db.getRelatedFilenames("logbook", id, "any", false));
    }
}
