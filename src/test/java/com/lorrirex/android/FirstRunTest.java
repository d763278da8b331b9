package com.lorrirex.android;

import static org.junit.Assert.*;

import com.lorrirex.android.ui.HomeTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	@Test
	public void firstRunSeedsAndOpensHome() {
		assertEquals(HomeTabActivity.class.getName(), AppTestSupport.launch(null).getComponent().getClassName());
	}
}
