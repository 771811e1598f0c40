package welnetra.testas.du.helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Image files of the app's galleries. Each gallery ("logbook_gallery", "avatar", "certificates")
 * is a folder of the same name in the app's files directory, and images are named by their file
 * name in it.
 */
public class ImageHelper {

	protected Context context;

	public ImageHelper(Context context) {
		this.context = context;
	}

	/**
	 * Returns the path of the gallery folder, creating it when it doesn't exist yet.
	 */
	public String getDirectory(String gallery) {
		File dir = new File(context.getFilesDir(), gallery);
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * Returns the path of the named file in the gallery folder.
	 */
	public String getFilePath(String gallery, String filename) {
		return new File(getDirectory(gallery), filename).getPath();
	}

	/**
	 * Returns the image cut to fill width x height from its centre, or null when the file can't
	 * be read.
	 */
	public Bitmap loadThumbnail(String gallery, String filename, int width, int height) {
		Bitmap image = decodeFile(getFilePath(gallery, filename), width, height);
		if (image == null)
			return null;

		float scale = Math.max((float) width / image.getWidth(), (float) height / image.getHeight());
		int scaledWidth = Math.max(width, Math.round(image.getWidth() * scale));
		int scaledHeight = Math.max(height, Math.round(image.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, true);
		return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
	}

	/**
	 * Deletes the named files of the gallery folder.
	 */
	public void deleteImages(String gallery, ArrayList<String> filenames) {
		String dir = getDirectory(gallery);
		for (String filename : filenames) {
			new File(dir, filename).delete();
		}
	}

	/**
	 * Shows the image in a dialog as large as the screen allows; a tap closes it.
	 */
	public void showImageDialog(String gallery, String filename) {
		DisplayMetrics screen = context.getResources().getDisplayMetrics();
		Bitmap image = decodeFile(getFilePath(gallery, filename), screen.widthPixels, screen.heightPixels);
		if (image == null)
			return;

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView view = new ImageView(context);
		view.setAdjustViewBounds(true);
		view.setImageBitmap(image);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Decodes the file halved as often as it still covers minWidth x minHeight, or returns null
	 * when it can't be read.
	 */
	public static Bitmap decodeFile(String path, int minWidth, int minHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= minWidth
				&& options.outHeight / (options.inSampleSize * 2) >= minHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static int dpToPx(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Returns the image with rounded corners inside a border of the given colour; radius and
	 * border are in dp.
	 */
	public static Bitmap roundCorners(Bitmap image, int color, int radius, int border, Context context) {
		int width = image.getWidth();
		int height = image.getHeight();
		float radiusPx = dpToPx(radius, context);
		float borderPx = dpToPx(border, context);

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		RectF outer = new RectF(0, 0, width, height);
		paint.setColor(color);
		canvas.drawRoundRect(outer, radiusPx, radiusPx, paint);

		// The picture is shrunk into the area inside the border.
		RectF inner = new RectF(borderPx, borderPx, width - borderPx, height - borderPx);
		BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		matrix.setRectToRect(outer, inner, Matrix.ScaleToFit.FILL);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		float innerRadius = Math.max(0, radiusPx - borderPx);
		canvas.drawRoundRect(inner, innerRadius, innerRadius, paint);

		return output;
	}
}
