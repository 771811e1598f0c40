package welnetra.testas.du.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Adapter showing a list of bitmaps as cropped image views.
 */
public class BitmapAdapter extends BaseAdapter {

  private Context context;
  private ArrayList<Bitmap> images;
  private int width;
  private int height;
  private int padding;

  public BitmapAdapter(Activity activity, ArrayList<Bitmap> images, int width, int height, int padding) {
    context = activity;
    // A null list becomes empty, so getCount returns 0.
    this.images = images == null ? new ArrayList<Bitmap>() : images;
    this.width = width;
    this.height = height;
    this.padding = padding;
  }

  /**
   * Replaces the image at the given position.
   */
  public void setImage(int position, Bitmap bitmap) {
    // The position must already exist in the list (0 to size-1). Otherwise List.set throws
    // IndexOutOfBoundsException.
    images.set(position, bitmap);
  }

  /**
   * Replaces all images.
   */
  public void setBitmaps(ArrayList<Bitmap> images) {
    // This does not notify observers. Callers must call notifyDataSetChanged for the view to
    // refresh.
    this.images = images;
  }

  @Override
  public int getCount() {
    return images.size();
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ImageView imageView = null;
    Bitmap bitmap = images.get(position);
    // Only new views get size, center crop and padding. Recycled views keep theirs, apart from
    // the size reset below. A missing bitmap leaves the tile empty.
    if (convertView == null) {
      imageView = new ImageView(context);
      imageView.setLayoutParams(new AbsListView.LayoutParams(width, height));
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      imageView.setPadding(padding, padding, padding, padding);
    }
    else
      imageView = (ImageView) convertView;
    imageView.setImageBitmap(bitmap);
    if (convertView != null)
      convertView.setLayoutParams(new AbsListView.LayoutParams(width, height));
    return imageView;
  }

}
