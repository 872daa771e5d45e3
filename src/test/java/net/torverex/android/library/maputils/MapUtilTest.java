/*
 * Checks MapUtil.getRectifyPoint: points in China are shifted from WGS-84 into GCJ-02, points
 * outside come back unchanged, and every call returns a new point.
 */
package net.torverex.android.library.maputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MapUtilTest {

	@Test
	public void shiftsPointsInChinaIntoGcj02() {
		// published WGS-84 / GCJ-02 pair, Tian'anmen
		CPoint p = MapUtil.getRectifyPoint(39.908692, 116.397477);
		assertEquals(39.910092, p.getLatitude(), 1e-5);
		assertEquals(116.403721, p.getLongitude(), 1e-5);
	}

	@Test
	public void leavesPointsOutsideChinaAlone() {
		CPoint paris = MapUtil.getRectifyPoint(48.8584, 2.2945);
		// Zero tolerance: outside the shifted area the coordinates must come back exactly.
		assertEquals(48.8584, paris.getLatitude(), 0);
		assertEquals(2.2945, paris.getLongitude(), 0);
		CPoint tokyo = MapUtil.getRectifyPoint(35.6586, 139.7454);
		assertEquals(35.6586, tokyo.getLatitude(), 0);
		assertEquals(139.7454, tokyo.getLongitude(), 0);
	}

	@Test
	public void samePlaceGivesDistinctPoints() {
		// CPoints are HashMap keys per POI, and two POIs may share a position
		assertNotEquals(MapUtil.getRectifyPoint(25.27, 110.31), MapUtil.getRectifyPoint(25.27, 110.31));
	}
}
