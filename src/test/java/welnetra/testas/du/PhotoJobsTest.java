/*
 * Robolectric tests for dive photos in the new-entry form and the entry view: adding from the
 * gallery or camera, viewing, deleting, cloning, unreadable files, remote downloads and a full
 * gallery. Pictures are solid-colour bitmaps, written as PNG files or served under content Uris.
 * Form grids are read by tile position, and in the form tile 0 is the add tile while there is
 * room. Photos exist both as files under the "logbook_gallery" path and as links in
 * DiveLogDbManager, and the tests check both after each action. Native graphics mode gives real
 * bitmaps, so shown images can be compared.
 */
package welnetra.testas.du;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.CommunicationManager;
import welnetra.testas.du.helpers.ImageHelper;
import welnetra.testas.du.helpers.Prefs;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest extends AppTestCase {

    /**
     * A 300×200 ARGB bitmap filled with one colour.
     */
    static Bitmap picture(int color) {
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        return image;
    }

    static void writePicture(File file, int color) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        picture(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Offers a picture under a content Uri, as the gallery app does. */
    static Uri galleryPicture(int color) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture(color).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The colour is part of the Uri, so pictures of different colours get different Uris.
        Uri uri = Uri.parse("content://media/external/images/media/" + color);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /** Taps the add tile, picks an action and hands the picker's answer back to the form. */
    static void addPhoto(NewLogEntryActivity form, int action, Intent answer) {
        GridView grid = (GridView) form.findViewById(R.id.image_grid);
        grid.performItemClick(null, 0, 0);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(action);
        Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, answer);
    }

    static File galleryFile(String name) {
        return new File(new ImageHelper(RuntimeEnvironment.getApplication()).getFilePath("logbook_gallery", name));
    }

    @Test
    public void photosOfADiveArePickedShownDeletedAndLinkedOnSave() {
        Sample2Activity home = startHome();
        home.showCreateNewLog(null);
        NewLogEntryActivity form = MapJobsTest.follow(home, NewLogEntryActivity.class);
        GridView grid = (GridView) form.findViewById(R.id.image_grid);
        // The only tile is the add tile.
        assertEquals(1, grid.getCount());

        addPhoto(form, 0, new Intent().setData(galleryPicture(0xFF0000FF)));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(form).getNextStartedActivityForResult().intent.getAction());
        // The camera answer carries its bitmap in the "data" extra.
        addPhoto(form, 1, new Intent().putExtra("data", picture(0xFF00FF00)));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(form).getNextStartedActivityForResult().intent.getAction());
        // The add tile plus two photos. Both are already stored as gallery files before any save.
        assertEquals(3, grid.getCount());
        ArrayList<String> photos = new ArrayList<String>(form.imagePaths);
        assertTrue(galleryFile(photos.get(0)).isFile() && galleryFile(photos.get(1)).isFile());

        // Tile 2 is the second photo, so the viewer gets index 1 (tile minus the add tile) along
        // with the full list.
        grid.performItemClick(null, 2, 2);
        Intent view = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(ImageViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(1, view.getIntExtra("index", -1));
        assertEquals(photos, view.getStringArrayListExtra("images"));
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());

        // Tile 1 is the first photo. As a new, unsaved photo, its file is deleted at once.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btn_yes).performClick();
        assertFalse(ask.isShowing());
        assertEquals(2, grid.getCount());
        assertFalse(galleryFile(photos.get(0)).exists());

        ((EditText) form.findViewById(R.id.country_suggest)).setText("Malta");
        ((EditText) form.findViewById(R.id.location_and_site)).setText("Blue Hole");
        form.saveLog(null);
        DiveLogDbManager db = new DiveLogDbManager(form);
        String id = db.getDiveIdsOrdered(null)[0];
        // Only the remaining photo is linked to the saved dive.
        assertEquals(photos.subList(1, 2), db.getRelatedFilenames("logbook", id, "local", false));
    }

    @Test
    public void aCloneStartsWithoutPhotosAndLeavesTheOriginalsIntact() throws Exception {
        MapJobsTest.addDive("7", "Reef", null, null);
        File photo = galleryFile("local.png");
        writePicture(photo, 0xFFFF0000);
        DiveLogDbManager db = new DiveLogDbManager(RuntimeEnvironment.getApplication());
        db.addImageLink("logbook", "7", "local.png", true, false);

        // With clone_entry and entry_id both set to 7, the grid shows a single tile, so the photos
        // are not carried over.
        NewLogEntryActivity clone = Robolectric.buildActivity(NewLogEntryActivity.class,
                new Intent().putExtra("clone_entry", "7").putExtra("entry_id", "7")).setup().get();
        assertEquals(1, ((GridView) clone.findViewById(R.id.image_grid)).getCount());
        clone.saveLog(null);
        String[] ids = db.getDiveIdsOrdered(null);
        assertEquals(2, ids.length);
        // The order of the ids is not relied on; the clone is whichever id is not 7.
        String cloneId = ids[0].equals("7") ? ids[1] : ids[0];
        assertTrue(db.getRelatedFilenames("logbook", cloneId, "any", false).isEmpty());

        assertTrue(photo.isFile());
        assertEquals(Arrays.asList("local.png"), db.getRelatedFilenames("logbook", "7", "any", false));
        // ViewEntryActivity is given entry_id as a long, while the form takes it as a string.
        ViewEntryActivity entry = Robolectric.buildActivity(ViewEntryActivity.class,
                new Intent().putExtra("entry_id", 7L)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((GridView) entry.findViewById(R.id.image_grid)).getCount());
    }

    @Test
    public void aPhotoThatCannotBeReadStillGetsAnEmptyTile() throws Exception {
        MapJobsTest.addDive("7", "Reef", null, null);
        // Three bytes that are not an image. Tile 1 must still get a view.
        Files.write(galleryFile("broken.png").toPath(), new byte[]{1, 2, 3});
        new DiveLogDbManager(RuntimeEnvironment.getApplication()).addImageLink("logbook", "7", "broken.png", true, false);
        NewLogEntryActivity form = Robolectric.buildActivity(NewLogEntryActivity.class,
                new Intent().putExtra("entry_id", "7")).setup().get();
        GridView grid = (GridView) form.findViewById(R.id.image_grid);
        assertNotNull(grid.getAdapter().getView(1, null, grid));
    }

    static Bitmap shownBitmap(GridView grid, int position) {
        ImageView view = (ImageView) grid.getAdapter().getView(position, null, grid);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void entryViewFetchesRemotePhotosAndEditingDropsRemovedOnes() throws Exception {
        MapJobsTest.addDive("7", "Reef", null, null);
        // remote.png exists only in the cache dir and, after the upload, on the server. Its link
        // is added with flags different from the local one.
        File local = galleryFile("local.png"), upload = new File(RuntimeEnvironment.getApplication().getCacheDir(), "remote.png");
        writePicture(local, 0xFFFF0000);
        writePicture(upload, 0xFFFF0000);
        DiveLogDbManager db = new DiveLogDbManager(RuntimeEnvironment.getApplication());
        db.addImageLink("logbook", "7", "local.png", true, false);
        db.addImageLink("logbook", "7", "remote.png", false, true);
        assertTrue(CommunicationManager.registerUser("diver@example.com", "secret"));
        assertTrue(CommunicationManager.uploadImage("diver@example.com", "secret", "logbook_gallery", upload, "7"));
        // The entry view reads these credentials to fetch the remote photo.
        Prefs.putString("email", "diver@example.com");
        Prefs.putString("password", "secret");

        // AsyncTasks wait until runAll, so the loading placeholder can be observed before the
        // download finishes.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ViewEntryActivity entry = Robolectric.buildActivity(ViewEntryActivity.class,
                new Intent().putExtra("entry_id", 7L)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) entry.findViewById(R.id.image_grid);
        assertEquals(2, grid.getCount());
        Bitmap loading = BitmapFactory.decodeResource(entry.getResources(), R.drawable.picture_loading);
        assertTrue(loading.sameAs(shownBitmap(grid, 1)));
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.sameAs(shownBitmap(grid, 1)));
        // After the download, remote.png is listed as local too.
        assertEquals(Arrays.asList("local.png", "remote.png"), db.getRelatedFilenames("logbook", "7", "local", false));

        NewLogEntryActivity form = Robolectric.buildActivity(NewLogEntryActivity.class,
                new Intent().putExtra("entry_id", "7")).setup().get();
        GridView formGrid = (GridView) form.findViewById(R.id.image_grid);
        // Tile 1 is local.png. Unlike an unsaved photo, its file stays until the dive is saved.
        formGrid.getOnItemLongClickListener().onItemLongClick(formGrid, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(local.exists());
        form.saveLog(null);
        assertFalse(local.exists());
        // After the save only the remote photo is still linked.
        assertEquals(Arrays.asList("remote.png"), db.getRelatedFilenames("logbook", "7", "any", false));
    }

    @Test
    public void aFullGalleryHasNoAddTileAndEveryTileIsAPhoto() throws Exception {
        NewLogEntryActivity form = Robolectric.buildActivity(NewLogEntryActivity.class).setup().get();
        // Twenty photos with distinct colours.
        for (int i = 0; i < 20; i++) {
            writePicture(galleryFile(i + ".png"), 0xFF000000 + i);
            form.imagePaths.add(i + ".png");
        }
        form.loadImages(form.imagePaths, false);
        GridView grid = (GridView) form.findViewById(R.id.image_grid);
        // Twenty tiles and no add tile, so tile 0 opens photo index 0.
        assertEquals(20, grid.getCount());

        grid.performItemClick(null, 0, 0);
        assertEquals(0, shadowOf(form).getNextStartedActivityForResult().intent.getIntExtra("index", -1));
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Deleting tile 0 shifts the list and removes its file. There are still 20 tiles with 19
        // photos, so a tile that is not a photo is back.
        assertEquals("1.png", form.imagePaths.get(0));
        assertFalse(galleryFile("0.png").exists());
        assertEquals(20, grid.getCount());
    }
}
