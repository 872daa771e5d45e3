/*
 * Orders sites by ascending distance, so sorting with it puts the nearest site first.
 */
package net.torverex.android.singlezone.library.util;

import java.util.Comparator;

import net.torverex.android.singlezone.library.entity.Site;

public class ComparatorSite implements Comparator<Site> {

	@Override
	public int compare(Site lhs, Site rhs) {
		return lhs.distance.compareTo(rhs.distance);
	}

}
