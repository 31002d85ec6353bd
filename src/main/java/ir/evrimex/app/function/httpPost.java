package ir.evrimex.app.function;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class httpPost {

    /** The form fields of the next request; each call sends and then empties them. */
    public static List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

    /** POSTs nameValuePairs form-encoded to url; on any failure the reply is an empty object. */
    public static JSONObject getJSONFromUrl(String url) {
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : nameValuePairs) {
                // Fields are joined as name=value&name=value, with each name and value
                // URL-encoded.
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            return httpPostJson.post(url, "application/x-www-form-urlencoded", form.toString());
        } catch (Exception e) {
            // Callers then see missing keys rather than an exception.
            return new JSONObject();
        } finally {
            // Cleared in finally, so no field carries into the next request, even after a failure.
            nameValuePairs.clear();
        }
    }
}
