package welnetra.testas.du.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import welnetra.testas.du.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image from the gallery or take one with the camera, and copies the result
 * into a gallery folder of ImageHelper. The activity gets the result in onActivityResult and hands
 * it to handleGalleryResult or handleCameraResult, which return the new file name.
 */
public class ImagePicker {

	/**
	 * Longer side of an image stored with shrink set.
	 */
	protected static final int SHRUNK_SIZE = 512;

	/**
	 * Gallery and name given to chooseActionDialog, used to name the file of the next result.
	 */
	protected static String pendingGallery;
	protected static String pendingName;

	/**
	 * Offers gallery (request code 2) or camera (request code 3) for a new image of the gallery;
	 * the file the result is stored in starts with name.
	 */
	public static void chooseActionDialog(Context context, Activity activity, String gallery, String name,
			boolean cancelable, boolean showTitle) {
		pendingGallery = gallery;
		pendingName = name;
		showDialog(context, activity, 2, 3, cancelable, showTitle);
	}

	/**
	 * Offers gallery or camera, started with the given request codes.
	 */
	public static void showPickerDialog(Activity activity, int galleryRequestCode, int cameraRequestCode) {
		pendingGallery = null;
		pendingName = null;
		showDialog(activity, activity, galleryRequestCode, cameraRequestCode, true, true);
	}

	protected static void showDialog(Context context, final Activity activity, final int galleryRequestCode,
			final int cameraRequestCode, boolean cancelable, boolean showTitle) {
		String[] actions = {
				context.getString(R.string.pick_image_gallery),
				context.getString(R.string.pick_image_camera)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (showTitle)
			builder.setTitle(R.string.pick_image_title);
		builder.setCancelable(cancelable);
		builder.setItems(actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					activity.startActivityForResult(intent, galleryRequestCode);
				} else {
					activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraRequestCode);
				}
			}
		});
		builder.show();
	}

	/**
	 * Copies the picked image into the gallery folder; with shrink its longer side is cut to
	 * SHRUNK_SIZE. Returns the new file name, or null when nothing was picked or it can't be
	 * stored.
	 */
	public static String handleGalleryResult(Context context, int resultCode, Intent data, String gallery, boolean shrink) {
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return null;

		String filename = newFilename(gallery);
		File file = new File(new ImageHelper(context).getFilePath(gallery, filename));
		try {
			InputStream in = context.getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			in.close();
			out.close();

			if (shrink) {
				Bitmap image = ImageHelper.decodeFile(file.getPath(), SHRUNK_SIZE, SHRUNK_SIZE);
				if (image == null || !writeJpeg(shrink(image), file))
					throw new Exception("Could not shrink " + file.getPath());
			}
		} catch (Exception e) {
			Logger.logWarning("Could not store picked image: " + e.getMessage());
			file.delete();
			return null;
		}
		return filename;
	}

	/**
	 * Stores the photo the camera returned in the gallery folder; with shrink its longer side is
	 * cut to SHRUNK_SIZE. Returns the new file name, or null when no photo was taken or it can't
	 * be stored.
	 */
	public static String handleCameraResult(Context context, int resultCode, Intent data, String gallery, boolean shrink) {
		if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null
				|| !(data.getExtras().get("data") instanceof Bitmap))
			return null;

		Bitmap image = (Bitmap) data.getExtras().get("data");
		if (shrink)
			image = shrink(image);

		String filename = newFilename(gallery);
		File file = new File(new ImageHelper(context).getFilePath(gallery, filename));
		if (!writeJpeg(image, file)) {
			file.delete();
			return null;
		}
		return filename;
	}

	/**
	 * A file name not used before: the pending name (or the gallery's) and the current time.
	 */
	protected static String newFilename(String gallery) {
		String name = gallery.equals(pendingGallery) && pendingName != null ? pendingName : gallery;
		pendingGallery = null;
		pendingName = null;
		return name + "_" + System.currentTimeMillis() + ".jpg";
	}

	protected static Bitmap shrink(Bitmap image) {
		int longer = Math.max(image.getWidth(), image.getHeight());
		if (longer <= SHRUNK_SIZE)
			return image;
		float scale = (float) SHRUNK_SIZE / longer;
		return Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale),
				Math.round(image.getHeight() * scale), true);
	}

	protected static boolean writeJpeg(Bitmap image, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			boolean written = image.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return written;
		} catch (Exception e) {
			Logger.logWarning("Could not write image: " + e.getMessage());
			return false;
		}
	}
}
