package welnetra.testas.du;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import welnetra.testas.du.helpers.ImageHelper;
import welnetra.testas.du.helpers.MyActivity;

import java.util.ArrayList;

/**
 * Full-size view of a gallery's images. Extras: "gallery" (the ImageHelper folder), "images" (file
 * names in that folder) and "index" (the image shown first); swiping shows the others.
 */
public class ImageViewActivity extends MyActivity {

	protected String gallery;
	protected ArrayList<String> images;

	/**
	 * Decodes the image as large as the screen needs, or returns null when it can't be read.
	 */
	protected Bitmap loadImage(String filename) {
		DisplayMetrics screen = getResources().getDisplayMetrics();
		return ImageHelper.decodeFile(new ImageHelper(this).getFilePath(gallery, filename),
				screen.widthPixels, screen.heightPixels);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.x_image_view);

		gallery = getIntent().getStringExtra("gallery");
		images = getIntent().getStringArrayListExtra("images");
		if (images == null) {
			images = new ArrayList<String>();
		}

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView view = new ImageView(ImageViewActivity.this);
				view.setImageBitmap(loadImage(images.get(position)));
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra("index", 0));
	}
}
