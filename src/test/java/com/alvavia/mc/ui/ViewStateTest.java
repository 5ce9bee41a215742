/*
 * Round-trips the device table state and the details panel state through their JSON texts. It also
 * covers the defaults these fall back to and how each one handles text it cannot use. TableState
 * throws IllegalStateException on malformed text and on missing columns. DeviceDetailsPanelState
 * falls back to defaults instead. The sort order helpers throw JSONException.
 */
package com.alvavia.mc.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.alvavia.service.settings.UserPreferences;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.richfaces.json.JSONException;
import org.richfaces.model.SortField;

/**
 * The states of the device table and panels kept as JSON texts in the user preferences.
 */
public class ViewStateTest {

	@Test
	public void tableStateKeepsColumnOrderAndFallsBackToDefault() {
		// With no saved text, the column order is the default list from UserPreferences.
		assertArrayEquals(UserPreferences.DEFAULT_DEVICE_TABLE_ATTRIBUTES,
				TableState.getTableStateOrDefault(null).getColumnsOrder());

		// toString produces text that reads back into the same column order.
		String saved = new TableState(new String[] { "essid", "ipaddr" }).toString();
		assertArrayEquals(new String[] { "essid", "ipaddr" }, TableState.getTableStateOrDefault(saved).getColumnsOrder());

		// "{}" parses with no columns; visible columns set on it survive a round trip, compared as
		// sets since their order is not checked.
		TableState visible = new TableState("{}");
		visible.setVisibleColumns(new String[] { "product", "version" });
		assertEquals(new HashSet<String>(Arrays.asList("product", "version")),
				new HashSet<String>(Arrays.asList(new TableState(visible.toString()).getVisibleColumns())));
	}

	@Test
	public void tableStateRejectsBrokenState() {
		try {
			// Text that is not valid JSON fails in the constructor.
			new TableState("{columns");
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			// "{}" parses, but asking for the column order of a state without columns throws; only
			// getTableStateOrDefault falls back.
			new TableState("{}").getColumnsOrder();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void sortOrderIsReadBackFromItsText() throws JSONException {
		String text = TableState.toSortOrderString(new SortField[] { new SortField("ipaddr", Boolean.TRUE),
				new SortField("essid", Boolean.FALSE) });
		// Names and directions come back in their written order.
		SortField[] read = TableState.fromSortOrderString(text);
		assertEquals(2, read.length);
		assertEquals("ipaddr", read[0].getName());
		assertEquals(Boolean.TRUE, read[0].getAscending());
		assertEquals("essid", read[1].getName());
		assertEquals(Boolean.FALSE, read[1].getAscending());
		assertEquals(0, TableState.fromSortOrderString("[]").length);
		try {
			// Text that is not a JSON array throws the checked JSONException, not
			// IllegalStateException.
			TableState.fromSortOrderString("ipaddr");
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void detailsPanelKeepsListsAndDefaultsWhenMissingOrBroken() throws JSONException {
		// null, text that is not JSON and an empty object all give the two default attribute
		// lists, with no exception.
		for (String missing : new String[] { null, "not json", "{}" }) {
			DeviceDetailsPanelState state = new DeviceDetailsPanelState(missing);
			assertArrayEquals(UserPreferences.DEFAULT_ATTRIBUTE_LIST1, state.getAttributeList1());
			assertArrayEquals(UserPreferences.DEFAULT_ATTRIBUTE_LIST2, state.getAttributeList2());
		}
		DeviceDetailsPanelState state = new DeviceDetailsPanelState(null);
		state.setAttributeList1(new String[] { "uptime" });
		state.setAttributeList2(new String[] { "signal", "noise" });
		state.setLayoutState("collapsed");
		// Both lists and the layout state come back from toJSONString unchanged.
		DeviceDetailsPanelState read = new DeviceDetailsPanelState(state.toJSONString());
		assertArrayEquals(new String[] { "uptime" }, read.getAttributeList1());
		assertArrayEquals(new String[] { "signal", "noise" }, read.getAttributeList2());
		assertEquals("collapsed", read.getLayoutState());
	}
}
