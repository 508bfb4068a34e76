/*
 * Checks ImageCache under Robolectric: thumbnails are added from bitmaps or drawables, scaled so
 * the shorter side is at most a maximum, and later center-cropped into an ImageView by
 * getThumbnail. The helpers build solid or framed bitmaps and views with given layout params, and
 * read back what getThumbnail puts into a view, so every test goes through the public add-then-get
 * path. Eviction tests rely on addInOrder giving each entry its own insertion millisecond.
 * Capacity and maximum size are changed between calls to show which later calls they affect.
 */
package su.belrolia.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	private static Bitmap bitmap(int width, int height, int color) {
		// ARGB_8888 with eraseColor fills every pixel with the exact color, so getPixel can be
		// compared against Color constants.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	// Green inside a red frame of the given width, to see which part a crop keeps.
	private static Bitmap framed(int width, int height, int frame) {
		Bitmap bitmap = bitmap(width, height, Color.RED);
		// For 450x300 with frame 60, green covers x 60..389 and y 60..239, and everything else
		// stays red.
		for (int x = frame; x < width - frame; x++) {
			for (int y = frame; y < height - frame; y++) {
				bitmap.setPixel(x, y, Color.GREEN);
			}
		}
		return bitmap;
	}

	private static ImageView view(int width, int height) {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		return view;
	}

	// What getThumbnail puts into an unscaled view, or null on a miss.
	private static Bitmap shown(ImageCache cache, String url) {
		// WRAP_CONTENT on both sides with no layout gives the view no usable size, so the whole
		// thumbnail comes back, as viewSizeComesFromLayoutThenLayoutParams shows.
		return shown(cache, url, view(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private static Bitmap shown(ImageCache cache, String url, ImageView view) {
		// A hit is read back as the BitmapDrawable that getThumbnail sets; on a miss the view is
		// left untouched and null is returned.
		return cache.getThumbnail(view, url) ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		// Comparing "WxH" strings makes a failure report both dimensions at once.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	// Eviction goes by insertion time in milliseconds, so each entry is added in a later one.
	private static void addInOrder(ImageCache cache, String... urls) throws InterruptedException {
		for (String url : urls) {
			cache.addThumbnail(bitmap(10, 10, Color.RED), url);
			// The pause makes every entry's insertion millisecond later than the previous one, so
			// the oldest entry is well defined.
			Thread.sleep(2);
		}
	}

	@Test
	public void createsCacheWithDefaultOrGivenMaxThumbnailSize() {
		ImageCache cache = new ImageCache(2);
		cache.addThumbnail(bitmap(1200, 800, Color.RED), "a");
		// The default maximum is 300 on the shorter side: 800 scales to 300 and 1200 to 450.
		assertSize(450, 300, shown(cache, "a"));

		cache = new ImageCache(2, 100);
		cache.addThumbnail(bitmap(1200, 800, Color.RED), "a");
		// With a maximum of 100, 800 becomes 100 and 1200 becomes 150.
		assertSize(150, 100, shown(cache, "a"));
	}

	@Test
	public void addThumbnailFromBitmapStoresScaledCopy() {
		ImageCache cache = new ImageCache(2);
		Bitmap small = bitmap(10, 10, Color.RED);
		assertTrue(cache.addThumbnail(bitmap(1200, 800, Color.RED), "a"));
		assertTrue(cache.addThumbnail(small, "b"));
		// Erasing the source after adding it proves the cache holds its own pixels, because "b"
		// still reads red.
		small.eraseColor(Color.BLUE);

		assertSize(450, 300, shown(cache, "a"));
		assertEquals(Color.RED, shown(cache, "b").getPixel(0, 0));
	}

	@Test
	public void addThumbnailFromDrawableUsesItsBitmap() {
		ImageCache cache = new ImageCache(2);
		BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap(600, 400, Color.RED));
		assertTrue(cache.addThumbnail(drawable, "a"));

		Bitmap thumbnail = shown(cache, "a");
		// 600x400 is scaled by 300/400 to 450x300.
		assertSize(450, 300, thumbnail);
		assertEquals(Color.RED, thumbnail.getPixel(10, 10));
	}

	@Test
	public void getThumbnailSetsCenterCropIntoViewOrMisses() {
		ImageCache cache = new ImageCache(2);
		cache.addThumbnail(bitmap(450, 300, Color.RED), "a");
		ImageView view = view(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The 200x200 layout wins over the WRAP_CONTENT params.
		view.layout(0, 0, 200, 200);

		assertFalse(cache.getThumbnail(view, "b"));
		// A miss sets no drawable at all.
		assertNull(view.getDrawable());
		assertSize(200, 200, shown(cache, "a", view));
	}

	@Test
	public void setThumbnailCacheSizeDropsOldestUntilTheyFit() throws InterruptedException {
		ImageCache cache = new ImageCache(3);
		addInOrder(cache, "a", "b", "c");

		// Shrinking capacity from 3 to 1 evicts "a" and "b", the two oldest.
		cache.setThumbnailCacheSize(1);
		assertNull(shown(cache, "a"));
		assertNull(shown(cache, "b"));
		assertSize(10, 10, shown(cache, "c"));
	}

	@Test
	public void setMaxThumbnailSizeAppliesToLaterThumbnails() {
		ImageCache cache = new ImageCache(2);
		cache.addThumbnail(bitmap(1200, 800, Color.RED), "a");
		cache.setMaxThumbnailSize(100);
		cache.addThumbnail(bitmap(1200, 800, Color.RED), "b");

		// "a" keeps 450x300 because the maximum only applies when a thumbnail is added.
		assertSize(450, 300, shown(cache, "a"));
		assertSize(150, 100, shown(cache, "b"));
	}

	@Test
	public void initCacheEmptiesToSizeGivenAtCreation() throws InterruptedException {
		ImageCache cache = new ImageCache(2);
		addInOrder(cache, "a");
		cache.setThumbnailCacheSize(1);

		// Capacity returns to the 2 given at creation, despite the earlier resize to 1, so both
		// "b" and "c" fit afterwards.
		cache.initCache();
		assertNull(shown(cache, "a"));
		addInOrder(cache, "b", "c");
		assertSize(10, 10, shown(cache, "b"));
		assertSize(10, 10, shown(cache, "c"));
	}

	@Test
	public void fullCacheDropsOldestAndIgnoresSizeOfZeroOrLess() throws InterruptedException {
		ImageCache cache = new ImageCache(2);
		// A third add into capacity 2 drops "a", the oldest.
		addInOrder(cache, "a", "b", "c");
		assertNull(shown(cache, "a"));

		// Both sizes are ignored and capacity stays 2, so adding "d" drops only "b".
		cache.setThumbnailCacheSize(0);
		cache.setThumbnailCacheSize(-1);
		assertSize(10, 10, shown(cache, "b"));
		addInOrder(cache, "d");
		assertNull(shown(cache, "b"));
		assertSize(10, 10, shown(cache, "c"));
		assertSize(10, 10, shown(cache, "d"));
	}

	@Test
	public void cacheOfSizeZeroStoresNothingButReportsSuccess() {
		ImageCache cache = new ImageCache(0);
		// Capacity 0 reports success yet keeps nothing.
		assertTrue(cache.addThumbnail(bitmap(10, 10, Color.RED), "a"));
		assertNull(shown(cache, "a"));
	}

	@Test
	public void urlAlreadyCachedKeepsFirstBitmap() {
		ImageCache cache = new ImageCache(1);
		cache.addThumbnail(bitmap(10, 10, Color.RED), "a");
		// A repeated url reports success but keeps the red bitmap added first.
		assertTrue(cache.addThumbnail(bitmap(10, 10, Color.BLUE), "a"));
		assertEquals(Color.RED, shown(cache, "a").getPixel(0, 0));
	}

	@Test
	public void nullArgumentsAreRefused() {
		ImageCache cache = new ImageCache(2);
		assertFalse(cache.addThumbnail((Bitmap) null, "a"));
		assertFalse(cache.addThumbnail(bitmap(10, 10, Color.RED), null));
		assertFalse(cache.addThumbnail((BitmapDrawable) null, "a"));
		// The Drawable overload also refuses a null url.
		assertFalse(cache.addThumbnail(new ColorDrawable(Color.RED), null));
		assertNull(shown(cache, "a"));
	}

	@Test
	public void scalesByShorterSideOnlyWhenItExceedsMax() {
		ImageCache cache = new ImageCache(3);
		cache.addThumbnail(bitmap(800, 1200, Color.RED), "portrait");
		// The shorter side, 200, is below 300, so the image is kept as is even though its longer
		// side is 1000.
		cache.addThumbnail(bitmap(1000, 200, Color.RED), "wide");
		cache.addThumbnail(bitmap(200, 1000, Color.RED), "tall");

		assertSize(300, 450, shown(cache, "portrait"));
		assertSize(1000, 200, shown(cache, "wide"));
		assertSize(200, 1000, shown(cache, "tall"));
	}

	@Test
	public void otherDrawablesAreDrawnAtIntrinsicSizeOrOnePixel() {
		ImageCache cache = new ImageCache(2);
		ShapeDrawable shape = new ShapeDrawable();
		shape.setIntrinsicWidth(40);
		shape.setIntrinsicHeight(20);
		cache.addThumbnail(shape, "shape");
		// ColorDrawable has no intrinsic size, so it falls back to 1x1.
		cache.addThumbnail(new ColorDrawable(Color.RED), "color");

		assertSize(40, 20, shown(cache, "shape"));
		assertSize(1, 1, shown(cache, "color"));
	}

	@Test
	public void viewSizeComesFromLayoutThenLayoutParams() {
		ImageCache cache = new ImageCache(2);
		cache.addThumbnail(bitmap(450, 300, Color.RED), "a");
		ImageView laidOut = view(100, 50);
		// The 60x80 layout wins over the 100x50 params.
		laidOut.layout(0, 0, 60, 80);

		assertSize(60, 80, shown(cache, "a", laidOut));
		assertSize(100, 50, shown(cache, "a", view(100, 50)));
		// MATCH_PARENT or WRAP_CONTENT on either side means no target size, so the full 450x300
		// comes back.
		assertSize(450, 300, shown(cache, "a", view(ViewGroup.LayoutParams.MATCH_PARENT, 50)));
		assertSize(450, 300, shown(cache, "a", view(100, ViewGroup.LayoutParams.WRAP_CONTENT)));
	}

	@Test
	public void cropIsTakenFromTheCenter() {
		ImageCache cache = new ImageCache(4);
		cache.addThumbnail(framed(450, 300, 60), "landscape");
		cache.addThumbnail(framed(300, 450, 60), "portrait");
		cache.addThumbnail(framed(300, 300, 60), "square");

		// The frame is 60 wide, so pixels at opposite edges of the crop are green only when the
		// crop is centered; a crop taken from a corner would hit red.
		Bitmap crop = shown(cache, "landscape", view(200, 200));
		assertEquals(Color.GREEN, crop.getPixel(0, 100));
		assertEquals(Color.GREEN, crop.getPixel(199, 100));
		crop = shown(cache, "portrait", view(200, 200));
		assertEquals(Color.GREEN, crop.getPixel(100, 0));
		assertEquals(Color.GREEN, crop.getPixel(100, 199));
		crop = shown(cache, "landscape", view(300, 100));
		assertEquals(Color.GREEN, crop.getPixel(150, 0));
		assertEquals(Color.GREEN, crop.getPixel(150, 99));
		crop = shown(cache, "square", view(100, 200));
		assertEquals(Color.GREEN, crop.getPixel(0, 100));
		assertEquals(Color.GREEN, crop.getPixel(99, 100));
	}
}
