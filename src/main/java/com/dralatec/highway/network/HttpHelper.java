package com.dralatec.highway.network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public final class HttpHelper {

    private HttpHelper() {}

    /**
     * Posts the JSON object as the request's body.
     * @return the server's response
     * @throws IOException when there is no response
     */
    public static HttpResponse post(JSONObject body, String url) throws IOException {
        HttpPost request = new HttpPost(url);
        StringEntity entity = new StringEntity(body.toString(), "UTF-8");
        entity.setContentType("application/json");
        request.setEntity(entity);
        return new DefaultHttpClient().execute(request);
    }
}
