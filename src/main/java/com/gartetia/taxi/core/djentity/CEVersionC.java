/*
 * Wraps update details from a JSON object. Each field takes optString of its key, so a missing key
 * leaves an empty string.
 */
package com.gartetia.taxi.core.djentity;

import org.json.JSONObject;

public class CEVersionC {
    public String url="";
    public String title="";
    public String content="";
    public String version="";
    public String min_version="";

    public CEVersionC(JSONObject jo) {
        url =jo.optString("url");
        title =jo.optString("title");
        content =jo.optString("content");
        version =jo.optString("version");
        min_version =jo.optString("min_version");
    }
}
