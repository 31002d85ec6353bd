/*
 * Sends text elsewhere: plain text goes to a share chooser, while text that looks like a web
 * address is opened with a view intent.
 */
package ir.evrimex.app.function;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class share {
    public static void shareText(Context context,String text){

        if (!text.contains("http://") && !text.contains("www") && !text.contains(".ir") && !text.contains(".com")) {
            final Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
            txtIntent.setType("text/plain");
            txtIntent.putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(Intent.createChooser(txtIntent, "اشتراک گذاری"));
        }
        // link
        else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            if (text.contains("http://") || text.contains("https://"))
                i.setData(Uri.parse(text));
            else
                i.setData(Uri.parse("http://" + text));
            // NEW_TASK lets this intent start from a context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

        }
    }
}
