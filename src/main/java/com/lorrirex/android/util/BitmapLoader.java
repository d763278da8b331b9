package com.lorrirex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Process-wide singleton that loads images from a URL on a background thread. Results are
 * delivered on the UI thread in onPostExecute.
 */
public class BitmapLoader {
	private static BitmapLoader sharedBitmapLoader = null;

	private static final float DEFAULT_PHOTO_WIDTH_DP = 92f;
	private static final float DEFAULT_PHOTO_HEIGHT_DP = 98f;

	private final Context mContext;

	private BitmapLoader(Context context) {
		// Holds the application context so the singleton never keeps an activity alive.
		mContext = context.getApplicationContext();
	}

	public static synchronized BitmapLoader getSharedBitmapLoader(
			Context context) {
		if (sharedBitmapLoader == null) {
			sharedBitmapLoader = new BitmapLoader(context);
		}

		return sharedBitmapLoader;
	}

	public static synchronized void onLowMemory() {
		// Only drops the reference. The next getSharedBitmapLoader call builds a fresh instance.
		sharedBitmapLoader = null;
	}

	/**
	 * Interface for bitmap load observers.
	 */
	public interface BitmapLoadListener {
		/**
		 * Because we can only load images in an async fashion, an observer is
		 * needed to know when the bitmap is ready.
		 * 
		 * @param imageUri
		 *            uri of the image that we are loading
		 * @param bitmap
		 *            the loaded bitmap, may be null if load failed
		 */
		public void onBitmapLoaded(String imageUri, Bitmap bitmap);
	}

	/**
	 * Disallowing cloning
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Loading bitmap. If width and or height are not known then load the image
	 * at full resolution.
	 * 
	 * @param imageUri
	 *            the uri of image (can be http: or file:) of the bitmap to load
	 * @param inputWidth
	 *            preferred width of image
	 * @param inputHeight
	 *            preferred height of image
	 * @param listener
	 *            listener for bitmap state changes
	 */
	public void load(String imageUri, Integer inputWidth, Integer inputHeight,
			BitmapLoadListener listener) {
		// A null uri or listener returns without loading and without any callback.
		if (imageUri == null || listener == null) {
			return;
		}

		LoaderParams params = new LoaderParams();
		params.imageUri = imageUri;
		params.inputWidth = inputWidth;
		params.inputHeight = inputHeight;
		// Held weakly, so a listener that has been collected simply gets no result.
		params.listener = new WeakReference<BitmapLoadListener>(listener);

		(new BitmapLoaderAsyncTask()).execute(params);
	}

	/**
	 * Loading bitmap into image view.
	 * 
	 * @param imageUri
	 *            the uri of image (can be http: or file:) of the bitmap to load
	 * @param imageView
	 *            view to load bitmap to
	 */
	public void load(String imageUri, ImageView imageView) {
		if (imageUri == null || imageView == null) {
			return;
		}

		LoaderParams params = new LoaderParams();
		params.imageUri = imageUri;
		params.imageView = new WeakReference<ImageView>(imageView);

		(new BitmapLoaderAsyncTask()).execute(params);
	}

	/**
	 * Loading bitmap. If width and or height are not known then load the image
	 * at full resolution.
	 * 
	 * @param imageUri
	 *            the uri of image (can be http: or file:) of the bitmap to load
	 * @param listener
	 *            listener for bitmap state changes
	 */
	public void load(String imageUri, BitmapLoadListener listener) {
		load(imageUri, null, null, listener);
	}

	/**
	 * Loading the image at the default photo size.
	 * 
	 * @param imageUri
	 *            the uri of image
	 * @param listener
	 *            listener for bitmap state changes
	 */
	public void loadDefaultPhoto(String imageUri, BitmapLoadListener listener) {
		float scale = mContext.getResources().getDisplayMetrics().density;

		// Converts dp to pixels with rounding. At density 1.5, 92 dp gives 138.5, truncated to 138
		// px, and 98 dp gives 147 px.
		load(imageUri, Integer.valueOf((int) (DEFAULT_PHOTO_WIDTH_DP * scale + 0.5f)),
				Integer.valueOf((int) (DEFAULT_PHOTO_HEIGHT_DP * scale + 0.5f)),
				listener);
	}

	private class BitmapLoaderAsyncTask extends
			AsyncTask<LoaderParams, Void, BitmapLoaderResult> {
		@Override
		protected BitmapLoaderResult doInBackground(LoaderParams... params) {
			for (LoaderParams param : params) {
				try {
					// TODO: should observer pattern be used for URL availability?
					URL imageURL = new URL(param.imageUri);
					if (imageURL != null) {
						InputStream input = imageURL.openStream();
						if (input != null) {
							// read contents of stream for two pass method
							byte[] imageBytes = readStream(input);

							BitmapLoaderResult result = new BitmapLoaderResult();
							result.imageUri = param.imageUri;
							result.imageView = param.imageView;
							result.listener = param.listener;
							// Clears the params' references once they are copied into the result.
							param.imageUri = null;
							param.imageView = null;
							param.listener = null;

							// resample the byte arrays
							FirstPassResult fpResult = firstPass(imageBytes,
									param.inputWidth, param.inputHeight);

							result.bitmap = secondPass(imageBytes, fpResult);

							return result;
						}
					}
				} catch (FileNotFoundException e) {
					// missing images are not printed; they fail as below
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// A failed load is still delivered, with a null bitmap. load passes one param.
			BitmapLoaderResult failed = new BitmapLoaderResult();
			failed.imageUri = params[0].imageUri;
			failed.imageView = params[0].imageView;
			failed.listener = params[0].listener;
			return failed;
		}

		@Override
		protected void onPostExecute(BitmapLoaderResult result) {
			if (result != null) {
				// The listener takes priority over the ImageView. A result with a null bitmap is
				// still delivered.
				if (result.listener != null && result.listener.get() != null) {
					result.listener.get().onBitmapLoaded(result.imageUri,
							result.bitmap);
				} else if (result.imageView != null
						&& result.imageView.get() != null) {
					result.imageView.get().setImageBitmap(result.bitmap);
				}
			}
		}
	}

	private static class LoaderParams {
		public Integer inputWidth = null;
		public Integer inputHeight = null;
		public String imageUri = null;
		public WeakReference<ImageView> imageView = null;
		public WeakReference<BitmapLoadListener> listener = null;

		@Override
		public String toString() {
			return "{inputHeight=" + inputHeight + ", inputWidth="
					+ inputWidth + ", imageUri=" + imageUri + ", imageView="
					+ imageView + "}";
		}
	}

	private static class BitmapLoaderResult {
		public Bitmap bitmap = null;
		public String imageUri = null;
		public WeakReference<ImageView> imageView = null;
		public WeakReference<BitmapLoadListener> listener = null;

		@Override
		public String toString() {
			return "{bitmap=" + bitmap + ", imageUri=" + imageUri
					+ ", imageView=" + imageView + "}";
		}
	}

	private static class FirstPassResult {
		public int finalWidth = 0;
		public int finalHeight = 0;
		public BitmapFactory.Options options = new BitmapFactory.Options();

		@Override
		public String toString() {
			return "{finalWidth=" + finalWidth + ", finalHeight=" + finalHeight
					+ ", options={inSampleSize=" + options.inSampleSize + "}}";
		}
	}

	private FirstPassResult firstPass(byte[] data, Integer width, Integer height) {
		FirstPassResult fpResult = new FirstPassResult();
		fpResult.options.inJustDecodeBounds = true;

		if (data != null) {
			BitmapFactory.decodeByteArray(data, 0, data.length, fpResult.options);
		}
		int srcWidth = fpResult.options.outWidth;
		int srcHeight = fpResult.options.outHeight;
		float srcImageFactor = (float) srcWidth / srcHeight;
		float requestedImageFactor;

		// With no size given, the screen size is the bounding box.
		if (width == null && height == null) {
			WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();

			fpResult.finalWidth = display.getWidth();
			fpResult.finalHeight = display.getHeight();
		} else if (width == null) {
			// For example, height 200 with a 400x300 source (factor 1.333) gives width 266.
			fpResult.finalWidth = (int) (height * srcImageFactor);
			fpResult.finalHeight = height;
		} else if (height == null) {
			fpResult.finalHeight = (int) (width / srcImageFactor);
			fpResult.finalWidth = width;
		} else {
			fpResult.finalWidth = width;
			fpResult.finalHeight = height;
		}

		// Be sure we aren't flipping aspect ratio
		requestedImageFactor = (float) fpResult.finalWidth / fpResult.finalHeight;
		// Keeps the box in the source's orientation. A 100x200 request for a 400x300 source
		// becomes 200x100.
		if (((srcImageFactor > 1) && (requestedImageFactor < 1))
				|| ((srcImageFactor < 1) && (requestedImageFactor > 1))) {
			// Swap values and calculate everything again
			int oldValue = fpResult.finalWidth;

			fpResult.finalWidth = fpResult.finalHeight;
			fpResult.finalHeight = oldValue;
			requestedImageFactor = 1 / requestedImageFactor;
		}

		// Shrinks one side so the result fits the box at the source aspect. A 200x100 box for
		// 400x300 gives 133x100.
		if (requestedImageFactor <= srcImageFactor) {
			fpResult.finalHeight = (int) (fpResult.finalWidth / srcImageFactor);
		} else if (requestedImageFactor > srcImageFactor) {
			fpResult.finalWidth = (int) (fpResult.finalHeight * srcImageFactor);
		}

		if (srcWidth > fpResult.finalWidth) {
			// Integer ratio, so 400 / 133 gives 3. The decoder may round this down to a power of
			// two, which is why secondPass scales to the exact size afterwards.
			fpResult.options.inSampleSize = srcWidth / fpResult.finalWidth;
		}

		return fpResult;
	}

	private Bitmap secondPass(byte[] data, FirstPassResult fpResult) {
		Bitmap result = null;

		if (data != null) {
			fpResult.options.inJustDecodeBounds = false;
			Bitmap decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
					fpResult.options);

			if (decodedBitmap != null) {
				// Scales only down. An image already smaller than the target is returned as
				// decoded.
				if (fpResult.finalWidth < decodedBitmap.getWidth()
						|| fpResult.finalHeight < decodedBitmap.getHeight()) {
					result = Bitmap.createScaledBitmap(decodedBitmap,
							fpResult.finalWidth, fpResult.finalHeight, true);
				} else {
					result = decodedBitmap;
				}
			}
		}

		return result;
	}

	private static byte[] readStream(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int read;

		try {
			while ((read = input.read(buffer, 0, buffer.length)) != -1) {
				output.write(buffer, 0, read);
			}
		} finally {
			input.close();
		}
		output.flush();
		return output.toByteArray();
	}
}
