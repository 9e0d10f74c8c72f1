/*
 * Fetches an image from a URL in doInBackground, on a worker thread, and decodes it into a Bitmap.
 * onPostExecute then runs on the UI thread and puts it into the given ImageView. The Context
 * argument is not kept.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the map service's captcha image in the background and shows it in the given view.
 */
public class CaptchaLoader extends AsyncTask<Void, Void, Bitmap> {
    public final ImageView imageView;
    public final String url;

    public CaptchaLoader(Context context, ImageView imageView, String url) {
        this.imageView = imageView;
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // decodeStream returns null when the bytes are not an image. Any exception also yields
            // null.
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // On null the view keeps whatever image it already had.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
