package ir.evrimex.app.function;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class httpPostJson {

    /** The request body; callers put their keys here, and it is kept between calls. */
    public static JSONObject json = new JSONObject();

    /** POSTs json as UTF-8 JSON to url and returns the parsed reply. */
    public static JSONObject httpPostJson(String url) throws IOException, JSONException {
        // Sends the whole shared body, with every key any caller has left in it.
        return post(url, "application/json", json.toString());
    }

    /** POSTs a UTF-8 body of the given type to url and returns the parsed reply. */
    static JSONObject post(String url, String type, String body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type + "; charset=utf-8");
        // Writing the body is what sends the request, so it must come before reading the reply.
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        // An error status makes getInputStream throw an IOException, so only a successful reply is
        // parsed. A body that is not a JSON object throws JSONException.
        return new JSONObject(new String(read(connection.getInputStream()), "UTF-8"));
    }

    /** All the bytes of a stream, which is then closed. */
    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // read returns -1 only at the end of the stream, and n counts the bytes each read filled.
        for (int n; (n = in.read(chunk)) != -1; )
            buffer.write(chunk, 0, n);
        in.close();
        return buffer.toByteArray();
    }
}
