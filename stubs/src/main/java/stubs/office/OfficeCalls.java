// Stand-in for the app's office web service: one method per call of {base}Service.svc/ (registration,
// connection check, dates, prepare and full retrieve, sound files, the app update file, real-time
// retrieve, tax, locations and the sends), each answered as the app's callers parse it.
package stubs.office;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import stubs.office.OfficeServer.Call;

final class OfficeCalls
{
	private static final String NOT_REGISTERED = "This device is not registered with the office.";
	private static final List<String> LOCATION_COLUMNS = Arrays.asList("branch", "route", "trackdate", "lat", "lon", "provider",
			"speed", "accuracy", "bearing", "locationtype", "invoice", "invoicedate", "ActualTime", "UsedLastLoc");

	private final OfficeServer s;
	private final RouteDatabase routeDb;

	OfficeCalls(OfficeServer s) throws SQLException
	{
		this.s = s;
		routeDb = new RouteDatabase(s.db, s.getOfficeDatabase());
	}

	void dispatch(Call c) throws Exception
	{
		switch (c.method)
		{
			case "CanRegister":
				canRegister(c);
				return;
			case "GetBranchRouteList":
				branchRouteList(c);
				return;
			case "RegisterDevice":
			case "RegisterDeviceMultipleRoutes":
				register(c, c.method.endsWith("MultipleRoutes"));
				return;
			case "CheckRegistration":
				checkRegistration(c);
				return;
		}
		if (!authorized(c))
		{
			if (c.method.equals("FullRetrieve") || c.method.equals("RetrieveSoundFile"))
				c.download(NOT_REGISTERED, null);
			else
				c.json(put(OfficeServer.error(NOT_REGISTERED), "available", false, "Item", false, "rdCount", 0, "moreResultsLeft", false));
			return;
		}
		switch (c.method)
		{
			case "CheckConnection":
				checkConnection(c);
				break;
			case "GetDateList":
				dateList(c);
				break;
			case "GetDateListMultipleRoutes":
				dateListMultipleRoutes(c);
				break;
			case "PrepareData":
				prepareData(c);
				break;
			case "FullRetrieve":
				fullRetrieve(c);
				break;
			case "RetrieveSoundFile":
				c.download("Success", tone(c.intParam("file")));
				break;
			case "RealTimeInvoicesAvailableToRetrieve":
			case "RealTimeRouteMessagesAvailableToRetrieve":
				realTimeAvailable(c);
				break;
			case "PrepareDataRealTime":
				c.json(put(new JSONObject(), "Error", "", "rdCount", c.intParam("rdCount")));
				break;
			case "PullMobileTableRealTimeInvoiceHeaderRecords":
			case "PullMobileTableRealTimeInvoiceDetailRecords":
			case "PullMobileTableRealTimeRouteMessageRecords":
				pullRealTime(c);
				break;
			case "GetTaxFromAvalara":
				tax(c);
				break;
			case "PostAllLocations":
				locations(c);
				break;
			case "FullSend":
			case "TransferDatabase":
				receiveDatabase(c);
				break;
			case "PostTable":
				postTable(c);
				break;
			default:
				c.json(OfficeServer.error("Unknown call " + c.method));
		}
	}

	//region authentication and registration
	/**
	 * A known x-device-id with its x-api-key, or with x-generated-code (yyyyMMdd, device id,
	 * customer code; a day either side or customer code 0 accepted), which is answered with the
	 * device's key in x-generated-api-key.
	 */
	private boolean authorized(Call c) throws SQLException
	{
		String id = c.header("x-device-id");
		Map<String, Object> dev = id == null ? null : s.row("SELECT api_key FROM device WHERE device_id=?", id);
		if (dev == null)
			return false;
		String apiKey = (String) dev.get("api_key");
		String key = c.header("x-api-key");
		if (key != null)
		{
			if (!key.equals(apiKey))
				return false;
		}
		else
		{
			String code = c.header("x-generated-code");
			Map<String, Object> ris = plant("ris_mast", 0, 0);
			boolean ok = false;
			for (int d = -1; d <= 1; d++)
			{
				String day = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + d * 86400000L));
				ok |= (day + id + "0").equals(code) || (ris != null && (day + id + text(ris.get("ris_cuscod"))).equals(code));
			}
			if (!ok)
				return false;
			c.replyHeaders.put("x-generated-api-key", apiKey);
		}
		c.deviceId = id;
		return true;
	}

	private void canRegister(Call c) throws Exception
	{
		boolean inUse = s.value("SELECT COUNT(*) FROM device WHERE name=? AND device_id<>?", c.param("DeviceName"), c.param("DeviceID")) instanceof Number n
				&& n.intValue() > 0;
		c.json(put(new JSONObject(), "DatabaseAvailable", true, "PasswordValid", c.param("password").equals(setting("registration_password", "")),
				"NameInUse", inUse));
	}

	private void branchRouteList(Call c) throws Exception
	{
		Map<Integer, JSONArray> routes = new TreeMap<>();
		for (Map<String, Object> r : s.rows("SELECT DISTINCT rt_branch, rt_route FROM raroute ORDER BY rt_branch, rt_route"))
			routes.computeIfAbsent(((Number) r.get("rt_branch")).intValue(), b -> new JSONArray()).put(((Number) r.get("rt_route")).intValue());
		c.json(put(new JSONObject(), "Error", "", "Branches", new JSONArray(routes.keySet()), "Routes", new JSONArray(routes.values())));
	}

	private void register(Call c, boolean multi) throws Exception
	{
		int b = c.intParam("Branch"), r = c.intParam("Route");
		String id = c.param("DeviceID");
		if (!setting("registration_password", "").equals(c.header("x-zalrafen-code")))
			c.json(OfficeServer.error("Invalid registration password"));
		else if (s.row("SELECT 1 FROM raroute WHERE rt_branch=? AND rt_route=?", b, r) == null)
			c.json(OfficeServer.error("Branch " + b + " Route " + r + " is not set up in the office"));
		else if (id.isEmpty())
			c.json(OfficeServer.error("No device id given"));
		else
		{
			String key = UUID.randomUUID().toString().replace("-", "");
			s.update("INSERT OR REPLACE INTO device(device_id, name, api_key, manufacturer, model, android_version, registered) VALUES(?, ?, ?, ?, ?, ?, ?)",
					id, c.param("DeviceName"), key, c.param("ManufacturerName"), c.param("ModelName"), c.param("AndroidVersion"), OfficeServer.now());
			if (!multi || c.param("ClearPreviousRegistrations").equalsIgnoreCase("true"))
				s.update("DELETE FROM device_route WHERE device_id=?", id);
			s.update("INSERT OR IGNORE INTO device_route(device_id, branch, route) VALUES(?, ?, ?)", id, b, r);
			c.json(put(new JSONObject(), "Error", "", "Item", "true", "ApiKey", key));
		}
	}

	private void checkRegistration(Call c) throws Exception
	{
		int b = c.intParam("Branch"), r = c.intParam("Route");
		Map<String, Object> dev = s.row("SELECT * FROM device WHERE device_id=?", c.param("DeviceID"));
		boolean keyOk = dev != null && (c.param("ApiKey").equals(dev.get("api_key")) || authorized(c));
		boolean registered = keyOk && s.row("SELECT 1 FROM device_route WHERE device_id=? AND branch=? AND route=?", c.param("DeviceID"), b, r) != null;
		c.json(put(new JSONObject(), "Registered", registered, "ValidName", dev != null && c.param("DeviceName").equals(dev.get("name")),
				"ValidBranch", s.row("SELECT 1 FROM raroute WHERE rt_branch=?", b) != null,
				"ValidRoute", s.row("SELECT 1 FROM raroute WHERE rt_branch=? AND rt_route=?", b, r) != null, "Error", ""));
	}
	//endregion

	//region connect and retrieve
	private void checkConnection(Call c) throws Exception
	{
		Map<String, Object> reg = s.row("SELECT branch, route FROM device_route WHERE device_id=? ORDER BY rowid", c.deviceId);
		int b = reg == null ? 0 : ((Number) reg.get("branch")).intValue(), r = reg == null ? 0 : ((Number) reg.get("route")).intValue();
		Map<String, Object> ris = plant("ris_mast", b, r), amp = plant("amPlant", b, r);
		ris = ris == null ? Map.of() : ris;
		amp = amp == null ? Map.of() : amp;
		c.json(put(new JSONObject(), "available", true, "ris_cuscod", ris.get("ris_cuscod") instanceof Number n ? n.intValue() : 0,
				"ris_androidVersion", setting("android_version", "2025.7.0"), "ris_sys1", text(ris.get("ris_sys1")), "ris_cussub", text(ris.get("ris_cussub")),
				"mp_RequireRetrievePassword", flag(amp.get("mp_RequireRetrievePassword")), "mp_RetrievePassword", text(amp.get("mp_RetrievePassword")),
				"mp_earlyRetrieve", flag(amp.get("mp_earlyRetrieve")), "mp_NoRetrieve", flag(amp.get("mp_NoRetrieve"))));
	}

	private JSONArray dates(int b, int r) throws SQLException
	{
		JSONArray list = new JSONArray();
		for (Map<String, Object> d : s.rows("SELECT date FROM route_day WHERE branch=? AND route=? ORDER BY date", b, r))
			list.put(readable((String) d.get("date")));
		return list;
	}

	private void dateList(Call c) throws Exception
	{
		c.json(put(new JSONObject(), "Error", "", "List", dates(c.intParam("Branch"), c.intParam("Route"))));
	}

	private void dateListMultipleRoutes(Call c) throws Exception
	{
		JSONArray routes = new JSONArray(), dates = new JSONArray();
		for (String br : c.param("BranchRouteString").split(","))
		{
			String[] p = br.trim().split("-");
			if (p.length != 2)
				continue;
			JSONArray d = dates(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
			if (d.length() == 0)
				continue;
			List<String> l = new ArrayList<>();
			for (int i = 0; i < d.length(); i++)
				l.add(d.getString(i));
			routes.put(p[0].trim() + "-" + p[1].trim());
			dates.put(String.join(",", l));
		}
		c.json(put(new JSONObject(), "Error", "", "BranchRoutes", routes, "Dates", dates));
	}

	private void prepareData(Call c) throws Exception
	{
		int b = c.intParam("Branch"), r = c.intParam("Route");
		String date = sqlDate(c.param("Date"));
		if (s.row("SELECT 1 FROM route_day WHERE branch=? AND route=? AND date=?", b, r, date) == null)
		{
			c.json(put(new JSONObject(), "rdCount", 0, "DBLoc", "", "Error", "No data available for Branch " + b + " Route " + r + " on " + c.param("Date")));
			return;
		}
		s.update("INSERT INTO prepared(branch, route, date, device_id, device_name, created) VALUES(?, ?, ?, ?, ?, ?)",
				b, r, date, c.deviceId, c.param("Device"), OfficeServer.now());
		c.json(put(new JSONObject(), "rdCount", s.value("SELECT MAX(rdCount) FROM prepared"), "DBLoc", setting("db_location", ""), "Error", ""));
	}

	private void fullRetrieve(Call c) throws Exception
	{
		int b = c.intParam("Branch"), r = c.intParam("Route");
		String date = sqlDate(c.param("date"));
		Object rdCount = s.value("SELECT MAX(rdCount) FROM prepared WHERE branch=? AND route=? AND date=?", b, r, date);
		if (rdCount == null)
		{
			c.download("No data has been prepared for Branch " + b + " Route " + r + " on " + c.param("date"), null);
			return;
		}
		File f = new File(s.dataDir, "retrieve-" + b + "-" + r + ".db");
		routeDb.build(f, b, r, date, ((Number) rdCount).intValue());
		byte[] file = Files.readAllBytes(f.toPath());
		f.delete();
		c.download("Success", file);
	}

	/** A plain tone, 0.25 s of 16-bit mono PCM at 8 kHz, a little higher for each sound code. */
	private static byte[] tone(int code)
	{
		int rate = 8000, n = rate / 4;
		double hz = 440 * (1 + code * 0.25);
		ByteBuffer w = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
		w.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
		for (int i = 0; i < n; i++)
			w.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
		return w.array();
	}

	void apk(Call c) throws Exception
	{
		File f = new File(s.dataDir, "ZalrafenMobile.apk");
		if (f.isFile())
			c.send(200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
		else
			c.send(404, "application/json; charset=utf-8", OfficeServer.error("No app update file in the office").toString().getBytes(StandardCharsets.UTF_8));
	}
	//endregion

	//region real-time retrieve
	private void realTimeAvailable(Call c) throws Exception
	{
		boolean invoices = c.method.startsWith("RealTimeInvoices");
		Map<String, Object> day = invoices ? Map.of("branch", c.intParam("Branch"), "route", c.intParam("Route"), "date", sqlDate(c.param("RouteDate")))
				: prepared(c.intParam("rdCount"));
		if (day == null)
		{
			c.json(put(OfficeServer.error("Unknown rdCount " + c.param("rdCount")), "Item", false));
			return;
		}
		JSONObject rows = newRows(c, day, invoices ? "rainvhhd" : "amRouteMessaging");
		c.json(put(new JSONObject(), "Item", rows.getJSONArray("Data").length() > 0, "Error", ""));
	}

	private void pullRealTime(Call c) throws Exception
	{
		Map<String, Object> day = prepared(c.intParam("rdCount"));
		if (day == null)
		{
			c.json(put(OfficeServer.error("Unknown rdCount " + c.param("rdCount")), "moreResultsLeft", false));
			return;
		}
		String table = c.method.contains("InvoiceHeader") ? "rainvhhd" : c.method.contains("InvoiceDetail") ? "rainvhdt" : "amRouteMessaging";
		c.json(newRows(c, day, table));
	}

	/** The import JSON of the office rows of the route day that the device's list doesn't name. */
	private JSONObject newRows(Call c, Map<String, Object> day, String table) throws Exception
	{
		int rdCount = c.intParam("rdCount");
		Set<String> known = new HashSet<>();
		String list = c.param(table.equals("amRouteMessaging") ? "RouteMessageList" : "InvoiceList").trim();
		if (list.length() >= 2)
			for (String v : list.substring(1, list.length() - 1).split("', '", -1))
				known.add(table.equals("amRouteMessaging") ? v : v.trim());
		return routeDb.importJson(routeDb.tables.get(table), ((Number) day.get("branch")).intValue(), ((Number) day.get("route")).intValue(),
				(String) day.get("date"), rdCount, r -> !known.contains(switch (table)
				{
					case "rainvhhd" -> text(r.get("hh_invoice")).trim();
					case "rainvhdt" -> text(r.get("hd_invoice")).trim();
					default -> rdCount + "|" + r.get("rm_invoice") + "|" + r.get("rm_branch") + "|" + r.get("rm_route") + "|" + r.get("rm_count") + "|" + r.get("rm_cuid");
				}));
	}

	private Map<String, Object> prepared(int rdCount) throws SQLException
	{
		return s.row("SELECT branch, route, date FROM prepared WHERE rdCount=?", rdCount);
	}
	//endregion

	//region tax and locations
	/**
	 * Tax per item from tax_rate (zip and tax code, '*' matching any; tax code NT is untaxed):
	 * amount x rate, plus amount x gst_rate with GST/PST details when the plant is Canadian.
	 */
	private void tax(Call c) throws Exception
	{
		JSONObject req = new JSONObject(new String(c.body(), StandardCharsets.UTF_8));
		JSONArray items = array(req, "Items");
		Map<String, Object> plant = plant("raplant", c.intParam("Branch"), c.intParam("Route"));
		boolean canada = plant != null && flag(plant.get("cf_canada"));
		JSONArray lines = new JSONArray();
		for (int i = 0; i < items.length(); i++)
		{
			JSONObject item = items.getJSONObject(i);
			BigDecimal amount = new BigDecimal(item.opt("amount") == null ? "0" : item.get("amount").toString());
			String taxCode = item.optString("taxCode", "");
			Map<String, Object> rate = taxCode.equals("NT") ? null : s.row("SELECT rate, gst_rate FROM tax_rate WHERE zip IN (?, '*') AND tax_code IN (?, '*') "
					+ "ORDER BY zip='*', tax_code='*' LIMIT 1", req.optString("Zip", "").trim(), taxCode);
			BigDecimal st = amount.multiply(rate(rate, "rate")).setScale(2, RoundingMode.HALF_UP);
			BigDecimal gst = canada ? amount.multiply(rate(rate, "gst_rate")).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
			String ref1 = item.optString("ref1", "");
			JSONObject line = put(new JSONObject(), "itemCode", item.optString("itemCode", ""), "lineAmount", amount, "tax", st.add(gst), "ref1", ref1);
			if (!ref1.isEmpty())
				put(line, "ref2", item.optString("ref2", ""));
			if (!ref1.isEmpty() && !ref1.equals("MISC"))
				put(line, "lineNumber", item.has("number") ? item.get("number").toString() : item.opt("lineNumber").toString());
			if (canada)
				put(line, "details", new JSONArray().put(put(new JSONObject(), "country", "CA", "taxName", "GST", "tax", gst))
						.put(put(new JSONObject(), "country", "CA", "taxName", "PST", "tax", st)));
			lines.put(line);
		}
		c.json(put(new JSONObject(), "Error", "", "Invoice", req.optString("Invoice", ""), "Date", req.optString("Date", ""), "LineItems", lines));
	}

	private static BigDecimal rate(Map<String, Object> rate, String col)
	{
		return rate == null || rate.get(col) == null ? BigDecimal.ZERO : new BigDecimal(rate.get(col).toString());
	}

	private void locations(Call c) throws Exception
	{
		JSONObject req = new JSONObject(new String(c.body(), StandardCharsets.UTF_8));
		List<String> cols = names(array(req, "ColumnNames"));
		JSONArray data = array(req, "Data");
		for (int i = 0; i < data.length(); i++)
		{
			Map<String, Object> row = row(cols, data.get(i));
			List<String> use = new ArrayList<>();
			List<Object> vals = new ArrayList<>(List.of(c.deviceId, OfficeServer.now()));
			for (String col : LOCATION_COLUMNS)
			{
				if (row.containsKey(col))
				{
					use.add(col);
					vals.add(row.get(col));
				}
			}
			s.update("INSERT INTO location(device_id, received" + (use.isEmpty() ? "" : ", " + String.join(", ", use)) + ") VALUES(?, ?"
					+ ", ?".repeat(use.size()) + ")", vals.toArray());
		}
		c.json(put(new JSONObject(), "Item", true, "Error", ""));
	}
	//endregion

	//region sends
	/** FullSend (rows back into the office, route day marked sent) and TransferDatabase: the raw route database. */
	private void receiveDatabase(Call c) throws Exception
	{
		byte[] body = c.body();
		if (body.length == 0)
		{
			c.json(put(OfficeServer.error("No database received"), "Item", false));
			return;
		}
		File dir = new File(s.dataDir, "uploads");
		dir.mkdirs();
		File f = new File(dir, c.method + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "-"
				+ c.deviceId.replaceAll("[^A-Za-z0-9_-]", "_") + ".db");
		Files.write(f.toPath(), body);
		Object b = null, r = null, d = null, rows = null;
		if (c.method.equals("FullSend"))
		{
			Map<String, Object> info;
			try
			{
				info = routeDb.receive(f);
			}
			catch (SQLException e)
			{
				c.json(put(OfficeServer.error("Unable to read the sent database: " + e.getMessage()), "Item", false));
				return;
			}
			b = info.get("Branch");
			r = info.get("Route");
			d = info.get("Date");
			rows = info.get("rows");
			s.update("INSERT OR REPLACE INTO route_day(branch, route, date, sent) VALUES(?, ?, ?, 1)", b, r, d);
			s.update("UPDATE prepared SET sent=1 WHERE rdCount=?", info.get("rdCount"));
		}
		s.update("INSERT INTO upload(device_id, kind, branch, route, route_date, rows, path, received) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
				c.deviceId, c.method, b, r, d, rows, f.getPath(), OfficeServer.now());
		c.json(put(new JSONObject(), "Item", true, "Error", ""));
	}

	/**
	 * Rows of one table as ConnectOperations.exportTable gives them ("#BLOB#" columns carry a JSON
	 * array of signed bytes), upserted in the route day of their rdCount, else of the device's last
	 * prepared day.
	 */
	private void postTable(Call c) throws Exception
	{
		JSONObject req = new JSONObject(new String(c.body(), StandardCharsets.UTF_8));
		RouteDatabase.Table t = routeDb.tables.get(req.optString("TableName", ""));
		if (t == null)
		{
			c.json(put(OfficeServer.error("Unknown table " + req.optString("TableName", "")), "Item", false));
			return;
		}
		List<String> cols = names(req.has("columns") ? array(req, "columns") : array(req, "ColumnNames"));
		JSONArray data = req.has("data") ? array(req, "data") : array(req, "Data");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int i = 0; i < data.length(); i++)
			rows.add(row(cols, data.get(i)));
		Object rd = rows.isEmpty() ? null : rows.get(0).get("rdCount");
		Map<String, Object> day = rd == null ? null : prepared(Integer.parseInt(rd.toString().replaceAll("\\.0*$", "")));
		if (day == null)
			day = s.row("SELECT branch, route, date FROM prepared WHERE device_id=? ORDER BY rdCount DESC", c.deviceId);
		if (day == null)
		{
			c.json(put(OfficeServer.error("No route day has been prepared for this device"), "Item", false));
			return;
		}
		s.db.setAutoCommit(false);
		try
		{
			for (Map<String, Object> row : rows)
				routeDb.upsert(t, row, ((Number) day.get("branch")).intValue(), ((Number) day.get("route")).intValue(), (String) day.get("date"));
			s.db.commit();
		}
		catch (SQLException e)
		{
			s.db.rollback();
			throw e;
		}
		finally
		{
			s.db.setAutoCommit(true);
		}
		JSONObject info = new JSONObject();
		for (String k : new String[]{"Invoices", "Cuid", "Emails"})
			if (req.has(k))
				info.put(k, req.get(k));
		s.update("INSERT INTO upload(device_id, kind, table_name, branch, route, route_date, rows, info, received) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
				c.deviceId, "PostTable", t.name, day.get("branch"), day.get("route"), day.get("date"), rows.size(), info.toString(), OfficeServer.now());
		c.json(put(new JSONObject(), "Item", true, "Error", ""));
	}
	//endregion

	//region helpers
	/** A plant-wide option row (raplant, amPlant, ris_mast...), the most specific one for branch and route first. */
	private Map<String, Object> plant(String table, int b, int r) throws SQLException
	{
		return s.row("SELECT * FROM " + table + " WHERE " + RouteDatabase.SCOPE + " ORDER BY scope_branch DESC, scope_route DESC", b, r, "");
	}

	private String setting(String key, String def) throws SQLException
	{
		Object v = s.value("SELECT value FROM setting WHERE key=?", key);
		return v == null ? def : v.toString();
	}

	private static boolean flag(Object v)
	{
		return v instanceof Number n && n.intValue() == 1;
	}

	private static String text(Object v)
	{
		return v == null ? "" : v.toString();
	}

	/** yyyy-MM-dd from the app's readable M/d/yyyy (a yyyy-MM-dd date is kept). */
	static String sqlDate(String d) throws Exception
	{
		return d.contains("/") ? new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("M/d/yyyy").parse(d.trim())) : d.trim();
	}

	static String readable(String d)
	{
		return d.substring(5, 7) + "/" + d.substring(8, 10) + "/" + d.substring(0, 4);
	}

	/** A JSON array given either as an array or as a string holding one. */
	private static JSONArray array(JSONObject o, String key) throws Exception
	{
		Object v = o.get(key);
		return v instanceof JSONArray a ? a : new JSONArray(v.toString());
	}

	private static List<String> names(JSONArray a) throws Exception
	{
		List<String> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getString(i));
		return l;
	}

	/** One posted row by column name; "#BLOB#" columns turn from a JSON byte array into bytes. */
	private static Map<String, Object> row(List<String> cols, Object data) throws Exception
	{
		JSONArray a = data instanceof JSONArray j ? j : new JSONArray(data.toString());
		Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < cols.size() && i < a.length(); i++)
		{
			Object v = a.isNull(i) ? null : a.get(i);
			String col = cols.get(i);
			if (col.startsWith("#BLOB#"))
			{
				col = col.substring(6);
				if (v != null)
				{
					JSONArray bytes = v instanceof JSONArray j ? j : new JSONArray(v.toString());
					byte[] b = new byte[bytes.length()];
					for (int k = 0; k < b.length; k++)
						b[k] = (byte) bytes.getInt(k);
					v = b;
				}
			}
			row.put(col, v);
		}
		return row;
	}

	private static JSONObject put(JSONObject o, Object... kv)
	{
		try
		{
			for (int i = 0; i < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1]);
			return o;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	//endregion
}
