package com.talnovik.panobike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;

import com.baidu.mapapi.map.SupportMapFragment;
import com.talnovik.panobike.map.MapConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Choosing the map SDK in Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

	private Fragment mapTypePage(ActivityMain main, int position) {
		return main.getSupportFragmentManager().findFragmentByTag("MAP_TYPES")
				.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
	}

	@Test
	public void choosingBaiduSwitchesTheLiveMapAndIsKept() throws Exception {
		ActivityMain main = startLaterMain();
		main.findViewById(R.id.map_type).performClick();
		runFor(500);
		// The page of the SDK in use starts selected.
		assertEquals(true, mapTypePage(main, 0).getView().findViewById(R.id.view_option).isSelected());

		mapTypePage(main, 1).getView().findViewById(R.id.view_option).performClick();
		runFor(500);
		assertFalse(mapTypePage(main, 0).getView().findViewById(R.id.view_option).isSelected());
		assertEquals(MapConst.MapSDK.BAIDU, main.getCurrentMapSDK());
		assertNotNull(((SupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("tag_baidu_map_fragment")).getBaiduMap());
		assertEquals(MapConst.MapSDK.BAIDU.getValue(), SharedPrefWrapper.newInstance(main).getMapType());
	}
}
