package ir.evrimex.app.function;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            return new JSONObject(new String(httpPostJson.read(connection.getInputStream()), "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        } finally {
            nameValuePairs.clear();
        }
    }
}
