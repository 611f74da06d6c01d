/*
 * An ImageView that shows a loading image, then a bitmap fetched by URL, optionally clipped to an
 * oval. setImageDrawable looks first for a cached rounded or plain result, then for a cached plain
 * bitmap it can round, and only then starts a thread. The thread's result returns through a
 * Handler that updates the view. A listener hears 0 when a bitmap is shown and 1 for an empty URL
 * or a failed load.
 */
package com.seltanex.dougua.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.ImageView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.helper.IOHelper;
import com.seltanex.dougua.helper.LogHelper;
import com.seltanex.dougua.helper.Util;

import java.io.IOException;
import java.net.MalformedURLException;

public class ImagePlus extends ImageView {
	/**
	 * Appended to the URL to form the cache key of the rounded copy.
	 */
	private static final String ROUNDED_CORNER_URL_SUFFIX = "!rounded";

	private int mLoadingImg = 0;
	private int mFailedImg = 0;
	private boolean roundedCorner = false;
	private Bitmap mBitmap;
	private String mUrl;

	public ImagePlus(Context context, int resLoading, int resFailed) {
		super(context);

		mLoadingImg = resLoading;
		mFailedImg = resFailed;
		setImageResource(mLoadingImg);
	}

	public ImagePlus(Context context, AttributeSet attSet) {
		super(context, attSet);

		// The loading image comes from android:src in XML; without it the avatar drawable is used.
		if (attSet != null) {
			mLoadingImg = attSet
					.getAttributeResourceValue(
							"http://schemas.android.com/apk/res/android",
							"src", 0);
		}
		if (mLoadingImg == 0) {
			mLoadingImg = R.drawable.avatar;
			setImageResource(mLoadingImg);
		}
	}
	
	public void setRoundedCorner(boolean isRoundedCorner) {
		roundedCorner = isRoundedCorner;
	}

	private OnLoadCompleteListener listener = null;
	
	public void setOnLoadCompleteListener(OnLoadCompleteListener l) {
		listener = l;
	}

	public void setImages(int resLoading, int resFailed, String url) {
		mLoadingImg = resLoading;
		mFailedImg = resFailed;

		setImageResource(resLoading);
		setImageDrawable(url);
	}

	/**
	 * Only shows a cached image; on a miss the current image stays and nothing is loaded or
	 * reported.
	 */
	public void tryToUseThis(String url) {
		if (Util.isNullOrEmpty(url)) return;
		
		Drawable bd = IOHelper.getDrawableFromCache(url);
		if (bd != null) {
			this.setImageDrawable(bd);
		}
	}

	public void setImageDrawable(final String url) {
		mUrl = url;
		if (Util.isNullOrEmpty(url)) {
			setImageResource(mLoadingImg);
			onComplete(1);
		} else {
			Bitmap bmp = IOHelper.getBitmapFromCache(url + (roundedCorner ? ROUNDED_CORNER_URL_SUFFIX : ""));
			if (bmp != null) {
				setBitmap(bmp);
			} else {
				if (roundedCorner) {
					// A cached plain bitmap is rounded here, which also stores the rounded copy;
					// if neither is cached, the load goes to the network.
					bmp = ImagePlus.getRounderCornerBitmap(IOHelper.getBitmapFromCache(url), url);
					if (bmp != null) {
						setBitmap(bmp);
						return;
					}
				}
				setImageResource(mLoadingImg);
				// The worker posts 0 for success or 1 for failure, with its URL and bitmap. The view
				// itself is touched only in the handler.
				new Thread() {
					public void run() {
						try {
							loadedHandler.obtainMessage(0, Pair.create(url, IOHelper.getDrawableFromUrl(url))).sendToTarget();
						} catch (MalformedURLException e) {
							loadedHandler.obtainMessage(1, Pair.create(url, null)).sendToTarget();
						} catch (IOException e) {
							loadedHandler.obtainMessage(1, Pair.create(url, null)).sendToTarget();
						}
					}
				}.start();
			}
		}
	}

	private void onComplete(int result) {
		if (listener != null) {
			listener.onComplete(result);
		}
	}

	/**
	 * Bound to the looper of the thread that constructs this view. A load whose URL is no longer
	 * the one last set, as in a recycled list row, is dropped.
	 */
	private final Handler loadedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Pair<?, ?> loaded = (Pair<?, ?>) msg.obj;
			if (!loaded.first.equals(mUrl))
				return;
			mBitmap = (Bitmap) loaded.second;
			switch (msg.what) {
			case 0:
				if (roundedCorner) {
					mBitmap = getRounderCornerBitmap(mBitmap, mUrl);
				}
				// A success message with a null bitmap, or a rounding that yields null, falls
				// through to the failure image and reports 1.
				if (mBitmap != null) {
					setBitmap(mBitmap);
					break;
				}
				LogHelper.e("ImagePlus", "url=%s, rounded=%s", mUrl, roundedCorner);
			default:
				if (mFailedImg != 0) {
					setImageResource(mFailedImg);
				}
				onComplete(1);
				break;
			}

			// Cleared after each message; the field carries the bitmap only within this handler.
			mBitmap = null;
		}
	};
	
	/**
	 * Paints an opaque rounded rect with radii of half the width and height, then SRC_IN keeps
	 * source pixels only inside it. A 100 by 60 bitmap gets radii 50 and 30, an ellipse touching
	 * all four edges. The result is cached as PNG, which keeps the transparent corners. Null input
	 * returns null and caches nothing.
	 */
	public static Bitmap getRounderCornerBitmap(Bitmap bitmap, String url) {
		if (bitmap == null) return null;
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);
		final float roundPxX = width / 2.0F;
		final float roundPxY = height / 2.0F;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPxX, roundPxY, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		IOHelper.cacheBitmap(url + ROUNDED_CORNER_URL_SUFFIX, output, Bitmap.CompressFormat.PNG);

		return output;
	}

	private void setBitmap(Bitmap bmp) {
		// DENSITY_NONE draws the bitmap at its pixel size without density scaling.
		bmp.setDensity(Bitmap.DENSITY_NONE);
		this.setImageBitmap(bmp);
		onComplete(0);
	}

	public interface OnLoadCompleteListener {
		void onComplete(int result);
	}
}
