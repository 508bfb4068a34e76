/*
 * Keeps an in-memory, size-bounded map from URL strings to shrunken bitmap copies and later shows
 * them in ImageViews, scaled to fill the view and center-cropped. Adding an image turns a Drawable
 * into a Bitmap if needed. It then shrinks the bitmap so its shorter side is at most
 * maxThumbnailSize and stores a mutable copy in MemoryCache, which evicts the earliest-inserted
 * entry when full. A lookup fetches the stored bitmap and fits it to the view's measured size or
 * its layout size. Out-of-memory errors during bitmap work are caught and reported as false.
 */
package su.belrolia.imagecache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ImageCache {
	
	/**
	 * Shorter-side limit in pixels used by the one-argument constructor.
	 */
	private static int			DEFAULT_MAX_THUMBNAIL_SIZE = 300;

	private int					maxThumbnailSize;
	private int					memoryThumbnailCacheSize;
	private MemoryCache			memoryThumbnailCache;
	
	/**
	 * Every public method is synchronized on the instance. Timestamps record insertion time and
	 * getItem never refreshes them, so eviction follows insertion order, not use.
	 */
	class MemoryCache {
	    private HashMap<String, CacheItem> 	items;
	    private int							cacheSize;
	    
	    class CacheItem {
	    	CacheItem(Bitmap imageBitmap) {
	    		this.imageBitmap = imageBitmap;
	    		this.timeStamp = System.currentTimeMillis();
	    	}
	    	
	    	Bitmap imageBitmap;
	    	long timeStamp;
	    };
	    
	    MemoryCache(int cacheSize) {
	    	this.cacheSize = cacheSize;
	    	this.items = new HashMap<String, CacheItem>();
	    }
	    
	    public synchronized Bitmap getItem(final String imageUrl) {
	    	CacheItem item = items.get(imageUrl);
	    	if (item != null)
	    		return item.imageBitmap;
	    	
	    	return null;
	    }
	    
	    /**
	     * Returns true without storing when cacheSize is zero or negative, or when the URL is
	     * already present; the existing bitmap is kept. Returns false only when the copy runs out
	     * of memory. Eviction runs before the copy, so a failed copy still leaves one entry fewer.
	     */
	    public synchronized boolean addItem(Bitmap imageBitmap, final String imageUrl) {
	    	if (cacheSize > 0 && getItem(imageUrl) == null) {
	    		
	            if (items.size() >= cacheSize) {
	                deleteOldestItem();
	            }
	            
            	try {
            		items.put(imageUrl, new CacheItem(imageBitmap.copy(imageBitmap.getConfig(), true)));
            	} catch (java.lang.OutOfMemoryError e) {
            		return false;
    			}
	    	}
	    	return true;
	    }
	    
	    public synchronized void deleteItem(final String imageUrl) {
	    	items.remove(imageUrl);
	    }
	    
	    /**
	     * Non-positive sizes are ignored. Shrinking evicts oldest entries until the count fits,
	     * e.g. going from 5 items to a size of 3 removes the two oldest.
	     */
	    public synchronized void setCacheSize(int newCacheSize) {
	    	if (newCacheSize > 0) {
				while (items.size() > newCacheSize) {
					deleteOldestItem();
				}
				
				cacheSize = newCacheSize;
	    	}
	    }
	    
	    // Removes the entry with the smallest timestamp
	    private synchronized void deleteOldestItem() {
	        if (items.size() > 0) {
	        	// Zero marks that no entry has been chosen yet; currentTimeMillis is positive, so
	        	// the first entry is always taken. Among equal timestamps, the first one met in
	        	// HashMap iteration order is removed.
	        	long timestamp = 0;
	        	String key = "";

	            Iterator<Entry<String, CacheItem>> iterator = items.entrySet().iterator();
	            while(iterator.hasNext())
	            {
	            	Map.Entry<String, CacheItem> item = iterator.next();
	            	if (timestamp == 0 || item.getValue().timeStamp < timestamp) {
	            		timestamp = item.getValue().timeStamp;
	            		key = item.getKey();
	            	}

	            }
	            
	            items.remove(key);
	        }
	    }
	};
	
	public ImageCache(int memoryThumbnailCacheSize) {
		this(memoryThumbnailCacheSize, DEFAULT_MAX_THUMBNAIL_SIZE);
	}
	
	/**
	 * The cache size is read from the field in initCache. setThumbnailCacheSize resizes the live
	 * cache without updating that field, so a later initCache reverts to the constructor value and
	 * drops all entries.
	 */
	public ImageCache(int memoryThumbnailCacheSize, int maxThumbnailSize) {
		setMaxThumbnailSize(maxThumbnailSize);
		this.memoryThumbnailCacheSize = memoryThumbnailCacheSize;
		initCache();
	}
	
	public void setMaxThumbnailSize(int maxThumbnailSize) {
		this.maxThumbnailSize = maxThumbnailSize;
	}
	
	public void setThumbnailCacheSize(int memoryThumbnailCacheSize) {
        if (memoryThumbnailCache != null) {
        	memoryThumbnailCache.setCacheSize(memoryThumbnailCacheSize);
        }
    }
	
	public void initCache() {
		memoryThumbnailCache = new MemoryCache(memoryThumbnailCacheSize);
    }
	
	/**
	 * Returns false when the URL is not cached or when fitting the bitmap to the view runs out of
	 * memory.
	 */
	public boolean getThumbnail(ImageView image, final String imageUrl) {
		Bitmap bm = memoryThumbnailCache.getItem(imageUrl);
    	if (bm != null) {
    		return setImageViewThumbnail(image, bm);
    	}
    	return false;
	}
	
	public boolean addThumbnail(Bitmap bitmap, final String imageUrl) {
		if (bitmap == null || imageUrl == null) {
			return false;
		}
		
		Bitmap resizedBitmap = generateThumbnailBitmap(bitmap);
		if (resizedBitmap != null) {
			return memoryThumbnailCache.addItem(resizedBitmap, imageUrl);
		}
		return false;
	}
	
	public boolean addThumbnail(Drawable drawable, final String imageUrl) {
		if (drawable == null || imageUrl == null) {
			return false;
		}

    	Bitmap bitmap = drawableToBitmap(drawable);
    	if (bitmap != null) {
    		return addThumbnail(bitmap, imageUrl);
    	}
    	return false;
	}
	
	private Bitmap drawableToBitmap(Drawable drawable) {
		// An existing bitmap is returned as is, with no drawing or copy.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
		    return ((BitmapDrawable) drawable).getBitmap();
		}

		Bitmap bitmap = null;

		try {
		    if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
		    	bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		    } else {
		        // Drawables without an intrinsic size are rendered into a 1x1 bitmap.
		        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		    }

		    Canvas canvas = new Canvas(bitmap);
		    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		    drawable.draw(canvas);
		} catch (java.lang.OutOfMemoryError e) {
			bitmap = null;
		}
    
		return bitmap;
	}
	
	/**
	 * Scales by the shorter side: 1200x800 with a limit of 300 gives scale 0.375 and a 450x300
	 * result. If the shorter side is already within the limit, the same bitmap is returned;
	 * addItem copies it anyway.
	 */
	private Bitmap generateThumbnailBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scale;
		
	    if (width > height) {
	       if (maxThumbnailSize >= height) {
	           return bitmap;
	       }
	       scale = (float) maxThumbnailSize / height;
	    } else {
	       if (maxThumbnailSize >= width) {
	           return bitmap;
	       }
	       scale = (float) maxThumbnailSize / width;
	    }
	    
	    Bitmap resizedBitmap = null;
	    
	    try {
	    	resizedBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), false);
	    } catch (java.lang.OutOfMemoryError e) {
	    	resizedBitmap = null;
		}
	    
	    return resizedBitmap;		
	}
	
	private boolean setImageViewThumbnail(ImageView image, Bitmap bitmap) {
		int width = image.getWidth();
		int height = image.getHeight();

		// An unmeasured view falls back to layout params, which may hold negative constants; if
		// either dimension is still non-positive, the bitmap is set unscaled.
		if (width <= 0 || height <= 0) {
		    ViewGroup.LayoutParams lp = image.getLayoutParams();
		    width = lp.width;
		    height = lp.height;
		}
		
		if (width > 0 && height > 0) {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			
			try {
				// Scales so the bitmap covers the view. If the bitmap is relatively wider, heights
				// are matched, otherwise widths. A 450x300 bitmap in a 100x100 view has ratio 1.5
				// > 1, so scale = 100/300 and the result is 150x100.
				float scale = ((float) bitmapWidth / bitmapHeight > (float) width / height) ? (float) height / bitmapHeight : (float) width / bitmapWidth;
				
				bitmapWidth = Math.round(bitmapWidth * scale);
				bitmapHeight = Math.round(bitmapHeight * scale);
				
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
				
				int dx = 0;
				int dy = 0;
				// Offset only along the overflowing axis to center the crop: for 150x100 into
				// 100x100, dx = round(75 - 50) = 25 and dy stays 0.
				if (bitmapWidth - width > bitmapHeight - height) {
					dx = Math.abs(Math.round((float) bitmapWidth / 2 - (float) width / 2));
				} else {
					dy = Math.abs(Math.round((float) bitmapHeight / 2 - (float) height / 2));
				}
				
				Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, dx, dy, width, height);
				image.setImageBitmap(croppedBitmap);
			} catch (java.lang.OutOfMemoryError e) {
				return false;
			}
		} else {
			image.setImageBitmap(bitmap);
		}

		return true;
	}
}
