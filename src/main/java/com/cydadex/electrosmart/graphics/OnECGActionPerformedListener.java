/*
 * Declares a callback that takes a segment's sample arrays, filter settings, QRS data and QRS
 * channel settings and returns a boolean.
 */
package com.cydadex.electrosmart.graphics;

import com.cydadex.electrosmart.data.QRSChannelSettings;
import com.cydadex.electrosmart.data.QRSInfo;
import com.cydadex.electrosmart.data.filters.FiltersSettings;

public interface OnECGActionPerformedListener {
	public boolean saveSegment(float[][] packets, FiltersSettings filtersSettings,
			QRSInfo[] qrsInfos, QRSChannelSettings qrsChannelSettings);
}
