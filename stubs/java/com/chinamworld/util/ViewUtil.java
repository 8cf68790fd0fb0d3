// Stand-in for ViewUtil of the com.chinamworld utility library: initListView gives a full-page
// list the plain look the app's lists share: no dark cache colour while scrolling, no row
// highlight and no fading edges.
package com.chinamworld.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

public class ViewUtil {
	public static void initListView(ListView listView) {
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setVerticalFadingEdgeEnabled(false);
	}
}
