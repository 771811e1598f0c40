package welnetra.testas.du.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.gallery.BitmapAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Fetches an image that exists only on the server into its gallery folder and marks its relation
 * local. Then it either tells the listener, or puts the thumbnail at its position of the adapter
 * and drops the file from the list of remote ones.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, String> {

	protected Context context;
	protected LoadedListener listener;
	protected String type;
	protected String gallery;
	protected String relatedId;
	protected BitmapAdapter adapter;
	protected int position;
	protected ArrayList<String> remote;

	/**
	 * @param type Relation type of the image ("avatar", "logbook", "certificate").
	 * @param gallery Gallery folder, also the server's album.
	 * @param relatedId Id of the node the image belongs to.
	 */
	public ImageDownloadTask(Context context, LoadedListener listener, String type, String gallery, String relatedId) {
		this.context = context;
		this.listener = listener;
		this.type = type;
		this.gallery = gallery;
		this.relatedId = relatedId;
	}

	public ImageDownloadTask(Context context, String type, String gallery, String relatedId, BitmapAdapter adapter,
			int position, ArrayList<String> remote) {
		this(context, null, type, gallery, relatedId);
		this.adapter = adapter;
		this.position = position;
		this.remote = remote;
	}

	/**
	 * Returns the file name once the image is stored and marked local, otherwise null.
	 */
	@Override
	protected String doInBackground(String... files) {
		String filename = files[0];
		Prefs.init(context);
		if (!Prefs.isSet("email", 1) || !Prefs.isSet("password", 1)
				|| !CommunicationManager.isNetworkAvailable(context, false))
			return null;

		String path = new ImageHelper(context).getFilePath(gallery, filename);
		if (!CommunicationManager.downloadImage(Prefs.getString("email", null), Prefs.getString("password", null),
				gallery, filename, path))
			return null;

		// An answer that isn't an image is not kept.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0) {
			new File(path).delete();
			return null;
		}

		if (!new DiveLogDbManager(context).markRelationLocal(type, relatedId, filename))
			return null;
		return filename;
	}

	@Override
	protected void onPostExecute(String filename) {
		if (filename == null)
			return;

		if (listener != null)
			listener.onImageLoaded(filename);

		if (adapter != null) {
			Bitmap thumbnail = new ImageHelper(context).loadThumbnail(gallery, filename, 100, 100);
			if (thumbnail != null) {
				adapter.setImage(position, thumbnail);
				remote.remove(filename);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
