/*
 * Loads a remote image into an ImageView with a one-off AsyncTask on the thread pool. The view
 * stays unchanged when the download or decode fails.
 */
package ma.itaxi.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImagesManager {

	/**
	 * Downloads the picture off the main thread and shows it in the view. An empty or failing
	 * URL leaves the view as it is.
	 */
	public static void setImage(Context mContext, final ImageView imageView, final String url) {
		if (url == null || url.length() == 0)
			return;
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream is = new URL(url).openStream();
					try {
						// decodeStream returns null for data it cannot decode, which onPostExecute
						// treats like a failed download.
						return BitmapFactory.decodeStream(is);
					} finally {
						// The stream is closed in finally, even when decoding throws.
						is.close();
					}
				} catch (Exception e) {
					Log.e("Unable to load image " + url + " : " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null)
					imageView.setImageBitmap(bitmap);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
