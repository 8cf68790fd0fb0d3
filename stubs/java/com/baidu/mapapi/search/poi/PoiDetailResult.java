// Stand-in for the Baidu map SDK's PoiDetailResult: the app asks for no details, so only the type
// is needed for the listener.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
