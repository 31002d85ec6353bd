package ir.evrimex.app.function;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads pictures from the web into image views, resized to a square of the given size.
 */
public class ImageLoader {
    private final Context context;
    private final int size;

    public ImageLoader(Context context, int size) {
        this.context = context;
        this.size = size;
    }

    /** Shows the placeholder, then the picture at url, or the placeholder again if it fails. */
    public void DisplayImage(String url, ImageView imageView, int placeholder) {
        Picasso.with(context).load(url).placeholder(placeholder).error(placeholder)
                .resize(size, size).centerCrop().into(imageView);
    }
}
