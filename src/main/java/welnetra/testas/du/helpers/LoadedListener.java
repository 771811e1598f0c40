package welnetra.testas.du.helpers;

/**
 * Told by an ImageDownloadTask when the image it fetched is stored in its gallery folder.
 */
public interface LoadedListener {

	/**
	 * @param filename Name of the image file in the gallery folder.
	 */
	void onImageLoaded(String filename);
}
