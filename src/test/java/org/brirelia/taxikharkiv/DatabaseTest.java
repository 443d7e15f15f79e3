/*
 * Checks the database layer directly, without clicking through screens. It covers the street,
 * city, building and place lookups on the bundled street database, the nearest-building choice of
 * AddressDetection, and how OrderManager and StatusManager store, find, update and remove orders
 * and statuses. The street checks first call startQuickOrder, which loads the city list so that a
 * current city and its database exist.
 */
package org.brirelia.taxikharkiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.brirelia.taxikharkiv.db.DatabaseManager;
import org.brirelia.taxikharkiv.entity.OrderHistory;
import org.brirelia.taxikharkiv.entity.StatusHistory;
import org.brirelia.taxikharkiv.manager.OrderManager;
import org.brirelia.taxikharkiv.manager.StatusManager;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The database layer's public calls, on the street database and history the app starts with. */
public class DatabaseTest extends AppTest {

	/**
	 * Builds a status row for an order id, status code and time; the message stays null.
	 */
	private StatusHistory status(int order, int status, long time) {
		StatusHistory row = new StatusHistory();
		row.setOrderHistoryID(order);
		row.setStatusID(status);
		row.setTime(time);
		return row;
	}

	@Test
	public void streetDatabaseAnswersEveryLookup() throws Exception {
		// Before the city list is loaded there is no current city, so no database either.
		assertNull(app.initDatabaseManager().getStreets());
		startQuickOrder();
		DatabaseManager db = app.getDatabaseManager();
		assertEquals(Collections.singletonMap("1", "Україна"), db.getCountries().getItems());
		assertEquals("Riverside", db.getCities().getItem("1").get("2"));
		// The boolean chooses prefix matching: "Sum" finds Sumska by prefix, while "umsk" finds
		// nothing with true and finds Sumska with false, which matches anywhere in the name.
		assertEquals(Collections.singletonMap("1", "Sumska"), db.getStreets().getItems("Sum", true));
		assertTrue(db.getStreets().getItems("umsk", true).isEmpty());
		assertEquals("Sumska", db.getStreets().getItems("umsk", false).get("1"));
		assertEquals("Сумская", db.getStreets().getRuStreet("Sumska"));
		// An unknown street comes back unchanged.
		assertEquals("Nowhere", db.getStreets().getRuStreet("Nowhere"));
		Map<String, String> address = db.getStreets().getStreetByBuildingId(3);
		assertEquals("Sumska", address.get("address"));
		assertEquals("5", address.get("building"));
		// A known building gives its coordinates, an unknown number on a known street an empty
		// map, and an unknown street null.
		assertEquals(50.0009f, db.getLocationCoords("Sumska", "5").get("lat"), 1e-6);
		assertTrue(db.getLocationCoords("Sumska", "99").isEmpty());
		assertNull(db.getLocationCoords("Nowhere", "1"));
		assertEquals(2, db.getBuildings().getNearestBuildings(49.9990f, 36.2295f).size());
		assertEquals("36.2301;50.0012", db.getPlaces().getPlaceLocation("Сумська", "10"));
		assertEquals("", db.getPlaces().getPlaceLocation("Сумська", "3"));
		// Place hints read "place; street;building", the form that CustomArrayAdapter splits at
		// its last ';'.
		assertEquals("Оперний театр; Сумська;25", db.getPlaces().getItems("ОПЕР", true).get("0"));
		assertEquals(1, db.getPlaces().getNearestPlaces(50.0024f, 36.2301f).size());
		assertEquals("Оперний театр; Сумська, 25", db.getPlaces().getPlaceList().get(0).toString());
	}

	@Test
	public void nearestBuildingIsTheFirstOfTheClosestWithinOneDegree() {
		AddressDetection detection = new AddressDetection(50.0f, 36.0f);
		ArrayList<Map<String, Float>> buildings = new ArrayList<Map<String, Float>>();
		// An empty list gives 0.
		assertEquals(0, detection.getNearestBuildingId(buildings));
		// From (50, 36), buildings 2 and 3 each differ by 0.1 in latitude only, building 1 by 0.3
		// and 0.4, and building 4 by 1.5; the earlier of the two tied buildings, 2, is chosen.
		for (float[] b : new float[][] {{1, 50.3f, 36.4f}, {2, 50.1f, 36.0f}, {3, 49.9f, 36.0f}, {4, 51.5f, 36.0f}}) {
			Map<String, Float> building = new HashMap<String, Float>();
			building.put("id", b[0]);
			building.put("lat", b[1]);
			building.put("lng", b[2]);
			buildings.add(building);
		}
		assertEquals(2, detection.getNearestBuildingId(buildings));
		// From latitude 53 even building 4 is 1.5 degrees off, beyond the one-degree limit, so the
		// result is 0.
		assertEquals(0, new AddressDetection(53.0f, 36.0f).getNearestBuildingId(buildings));
	}

	@Test
	public void ordersAreStoredFoundUpdatedAndRemoved() {
		// The last argument false marks the order as not complete, which makes it count as active.
		OrderHistory order = new OrderHistory("2026-12-15 10:00", "Sumska", "12", "", "", "Svobody", "15", "", "", false);
		order.setOrder_id(7);
		int id = OrderManager.addOrderToHistory(app, order);
		assertEquals(id, OrderManager.getOrderByID(app, OrderHistory.ORDER_order_id, 7).getID());
		assertEquals(1, OrderManager.getActiveOrders(app).size());
		// Building hints come from history: "1" matches the start building 12 and "15" the
		// destination building 15, both under "7", this order's order_id.
		assertEquals("12", OrderManager.getBuildingsFromHistory(app, "1").get("7").toString());
		assertEquals("15", OrderManager.getBuildingsFromHistory(app, "15").get("7").toString());
		order.setIsOrderComplete(true);
		OrderManager.updateOrderHistory(app, order);
		assertTrue(OrderManager.getActiveOrders(app).isEmpty());
		// removeFromHistory takes the order_id as text, while the lookup after it uses the row id.
		OrderManager.removeFromHistory(app, "7");
		assertNull(OrderManager.getOrderByID(app, OrderHistory.ORDER_id, id));
	}

	@Test
	public void statusesAreKeptOncePerCodeInCodeOrder() {
		// Statuses for order 7 arrive out of order and with code 2 twice. The list keeps three of
		// them, sorted by code, with the first code-2 row (time 200) kept and the later one (999)
		// dropped; order 8's row stays separate.
		StatusManager.addStatusToHistory(app, status(7, 5, 500));
		StatusManager.addStatusToHistory(app, status(7, 0, 0));
		StatusManager.addStatusToHistory(app, status(7, 2, 200));
		StatusManager.addStatusToHistory(app, status(7, 2, 999));
		StatusManager.addStatusToHistory(app, status(8, 1, 100));
		assertEquals(3, StatusManager.getStatusListFromHistory(app, 7).size());
		assertEquals(0, StatusManager.getStatusListFromHistory(app, 7).get(0).getStatusID());
		// The status-0 row was stored with time 0 but comes back with a positive time.
		assertTrue(StatusManager.getStatusListFromHistory(app, 7).get(0).getTime() > 0);
		assertEquals(200, StatusManager.getStatusFromHistory(app, 7, "2").getTime());
		assertNull(StatusManager.getStatusFromHistory(app, 7, "4"));
		// The next status after code 2 is 5, the next code stored; after the highest code, 5,
		// there is none.
		assertEquals(5, StatusManager.getNextStatusFromHistoryIfExist(app, status(7, 2, 0)).getStatusID());
		assertNull(StatusManager.getNextStatusFromHistoryIfExist(app, status(7, 5, 0)));
		assertFalse(StatusManager.getStatusListFromHistory(app, 8).isEmpty());
	}
}
