package org.brirelia.taxikharkiv;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.brirelia.taxikharkiv.activities.QuickOrderActivity;
import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startOpensQuickOrderWithBundledDatabase() throws Exception {
		QuickOrderActivity quick = startQuickOrder();
		assertEquals("", ((TextView) quick.findViewById(R.id.txtCurrentAddressAndBuilding)).getText().toString());
	}
}
