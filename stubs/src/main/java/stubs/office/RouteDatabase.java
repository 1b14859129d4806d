// Stand-in for the app's office web service: the route database side of it. Builds the SQLite file a
// FullRetrieve downloads, serialises office rows in the app's table-import JSON for the real-time pulls,
// and takes sent rows (a sent route database, or PostTable rows) back into the office tables.
package stubs.office;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

final class RouteDatabase
{
	/** Matches a row whose scope covers branch, route and date (three parameters). */
	static final String SCOPE = "scope_branch IN (0, ?) AND scope_route IN (0, ?) AND scope_date IN ('', ?)";

	/** Tables the app pages through was_sent when sending (ConnectOperations.exportTable). */
	private static final Set<String> WAS_SENT = names("rainvhhd", "rainvhdt", "garmis", "CopyAdd", "SizeChange", "SC_WO",
			"ServiceNotes", "ServiceAttach", "SoilCount", "InventoryChanges", "amRouteMessaging", "riemploy", "RouteLists");
	/** Tables the app marks after a real-time send (the ALTERs of ConnectOperations.finishRetrieve). */
	private static final Set<String> SENT_REAL_TIME = names("rainvhhd", "CopyAdd", "SizeChange", "SC_WO", "ServiceNotes",
			"ServiceAttach", "SoilCount", "amRouteMessaging");

	/** A route table of the office: its columns and types without the scope columns, and its key. */
	static final class Table
	{
		String name;
		final List<String> cols = new ArrayList<>();
		final List<String> types = new ArrayList<>();
		final List<String> keys = new ArrayList<>();

		boolean has(String col)
		{
			return cols.stream().anyMatch(col::equalsIgnoreCase);
		}
	}

	private final Connection db;
	private final File officeFile;
	final Map<String, Table> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	RouteDatabase(Connection db, File officeFile) throws SQLException
	{
		this.db = db;
		this.officeFile = officeFile;
		for (Map<String, Object> t : OfficeServer.rows(db, "SELECT name FROM sqlite_master WHERE type='table' ORDER BY rowid"))
		{
			Table table = new Table();
			table.name = (String) t.get("name");
			TreeMap<Integer, String> keys = new TreeMap<>();
			boolean scoped = false;
			for (Map<String, Object> c : OfficeServer.rows(db, "SELECT name, type, pk FROM pragma_table_info(?)", table.name))
			{
				String col = (String) c.get("name");
				if (col.startsWith("scope_"))
				{
					scoped = true;
					continue;
				}
				table.cols.add(col);
				table.types.add(((String) c.get("type")).toLowerCase());
				if (((Number) c.get("pk")).intValue() > 0)
					keys.put(((Number) c.get("pk")).intValue(), col);
			}
			table.keys.addAll(keys.values());
			if (scoped)
				tables.put(table.name, table);
		}
	}

	private static Set<String> names(String... n)
	{
		Set<String> s = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		s.addAll(Arrays.asList(n));
		return s;
	}

	/**
	 * Writes the route database of branch, route and date (yyyy-MM-dd) to out: every route table
	 * with the office rows of that scope (Modified=0, rdCount stamped), was_sent / SentRealTime where
	 * the app uses them, the update triggers of the app's import, DayInfo, route, trackhist and
	 * countDaily.
	 */
	void build(File out, int branch, int route, String date, int rdCount) throws SQLException
	{
		out.delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + out.getPath()); Statement st = c.createStatement())
		{
			try (PreparedStatement att = c.prepareStatement("ATTACH DATABASE ? AS office"))
			{
				att.setString(1, officeFile.getPath());
				att.execute();
			}
			c.setAutoCommit(false);
			for (Table t : tables.values())
			{
				StringBuilder ddl = new StringBuilder("CREATE TABLE " + t.name + "(");
				for (int i = 0; i < t.cols.size(); i++)
					ddl.append(t.cols.get(i)).append(' ').append(t.types.get(i)).append(", ");
				if (WAS_SENT.contains(t.name))
					ddl.append("was_sent integer DEFAULT 0, ");
				if (SENT_REAL_TIME.contains(t.name))
					ddl.append("SentRealTime int NOT NULL DEFAULT 0, ");
				st.execute(ddl.append("Modified BIT NOT NULL DEFAULT 1)").toString());

				String cols = String.join(", ", t.cols);
				try (PreparedStatement ins = OfficeServer.prepare(c, "INSERT INTO main." + t.name + "(" + cols + ", Modified) SELECT " + cols
						+ ", 0 FROM office." + t.name + " WHERE " + SCOPE + " ORDER BY rowid", branch, route, date))
				{
					int n = ins.executeUpdate();
					if (n == 0 && t.name.equals("route"))
						st.execute("INSERT INTO route(Modified) VALUES(0)");
				}
				if (t.has("rdCount"))
					OfficeServer.exec(c, "UPDATE main." + t.name + " SET rdCount=?", rdCount);
				st.execute(trigger(t));
			}
			st.execute("CREATE TABLE DayInfo(Branch integer, Route integer, Date text, DataSent integer, rdCount integer, "
					+ "RetrieveFinished integer, RetrieveErrorMsg integer, IgnoreOptRouteStartList integer, IgnoreOptRouteEndList integer)");
			OfficeServer.exec(c, "INSERT INTO DayInfo VALUES(?, ?, ?, 0, ?, 0, 0, 0, 0)", branch, route, date, rdCount);
			st.execute("CREATE TABLE trackhist(branch text, route text, trackdate text, lat text, lon text, "
					+ "provider text, sent integer, speed text, bearing text, accuracy text, locationtype integer, "
					+ "invoice text, invoiceDate text, ActualTime text, UsedLastLoc integer, PRIMARY KEY ("
					+ "branch, route, trackdate, locationtype, invoice, invoiceDate, ActualTime))");
			st.execute("CREATE TABLE countDaily(valid integer,NOF integer,dup integer, reqPull integer, servCod integer, NotAssigned integer, cuid integer)");
			st.execute("CREATE INDEX IX_rainvhhd_1 ON rainvhhd (hh_invoice, hh_date)");
			st.execute("CREATE INDEX IX_rainvhhd_2 ON rainvhhd (hh_cuid)");
			st.execute("CREATE INDEX IX_rainvhhd_3 ON rainvhhd (hh_stop, hh_invoice)");
			st.execute("CREATE INDEX IX_rainvhdt_1 ON rainvhdt (hd_invoice, hd_date)");
			st.execute("CREATE INDEX IX_inskusiz_1 ON inskusiz (ss_skugrup)");
			c.commit();
			c.setAutoCommit(true);
			st.execute("DETACH DATABASE office");
		}
	}

	/** The update trigger exactly as the app's ConnectOperations.importTable creates it. */
	private static String trigger(Table t)
	{
		List<String> conds = new ArrayList<>();
		for (String k : t.keys)
			conds.add(k + "=old." + k);
		return "CREATE TRIGGER " + t.name + "_update_trigger  AFTER UPDATE ON " + t.name + " FOR EACH ROW  BEGIN "
				+ "UPDATE " + t.name + "  SET Modified = 1"
				+ (conds.isEmpty() ? "" : "  WHERE " + String.join(" AND ", conds)) + ";  END";
	}

	/**
	 * The app's table-import JSON (ConnectOperations.importRecords) for the office rows of table t in
	 * the scope that the filter accepts, with rdCount stamped.
	 */
	JSONObject importJson(Table t, int branch, int route, String date, int rdCount, Predicate<Map<String, Object>> filter) throws Exception
	{
		JSONArray data = new JSONArray();
		for (Map<String, Object> r : OfficeServer.rows(db, "SELECT * FROM " + t.name + " WHERE " + SCOPE + " ORDER BY rowid", branch, route, date))
		{
			if (!filter.test(r))
				continue;
			JSONArray row = new JSONArray();
			for (String col : t.cols)
			{
				Object v = col.equalsIgnoreCase("rdCount") ? rdCount : r.get(col);
				row.put(v == null || v instanceof byte[] ? JSONObject.NULL : v);
			}
			data.put(row);
		}
		JSONObject o = new JSONObject();
		o.put("Error", "");
		o.put("TableName", t.name);
		o.put("ColumnNames", new JSONArray(t.cols));
		o.put("DataTypes", new JSONArray(t.types));
		o.put("PrimaryKeys", new JSONArray(t.keys));
		o.put("Data", data);
		o.put("moreResultsLeft", false);
		return o;
	}

	/**
	 * Stores one sent row: updates the office row with the same key (every column of the table
	 * when it has no key) in the scope of branch, route and date, else inserts it with that exact
	 * scope. Columns the office table doesn't have are left out.
	 */
	void upsert(Table t, Map<String, Object> row, int branch, int route, String date) throws SQLException
	{
		List<String> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		for (String col : t.cols)
		{
			if (row.containsKey(col))
			{
				cols.add(col);
				vals.add(row.get(col));
			}
		}
		if (cols.isEmpty())
			return;
		if (cols.containsAll(t.keys))
		{
			List<Object> args = new ArrayList<>(vals);
			StringBuilder where = new StringBuilder();
			for (String k : t.keys)
			{
				where.append(k).append(" IS ? AND ");
				args.add(row.get(k));
			}
			args.addAll(Arrays.asList(branch, route, date));
			if (OfficeServer.exec(db, "UPDATE " + t.name + " SET " + String.join("=?, ", cols) + "=? WHERE " + where + SCOPE,
					args.toArray()) > 0)
				return;
		}
		List<Object> args = new ArrayList<>(Arrays.asList(branch, route, date));
		args.addAll(vals);
		OfficeServer.exec(db, "INSERT INTO " + t.name + "(scope_branch, scope_route, scope_date, " + String.join(", ", cols)
				+ ") VALUES(?, ?, ?" + ", ?".repeat(cols.size()) + ")", args.toArray());
	}

	/**
	 * Takes a sent route database into the office: every Modified=1 row of its route tables, in the
	 * scope of its own DayInfo. Returns the DayInfo row (Branch, Route, Date, rdCount) and the
	 * number of rows under "rows".
	 */
	Map<String, Object> receive(File file) throws SQLException
	{
		try (Connection f = DriverManager.getConnection("jdbc:sqlite:" + file.getPath()))
		{
			List<Map<String, Object>> day = OfficeServer.rows(f, "SELECT Branch, Route, Date, rdCount FROM DayInfo");
			if (day.isEmpty())
				throw new SQLException("The database has no DayInfo row");
			Map<String, Object> info = day.get(0);
			int branch = ((Number) info.get("Branch")).intValue();
			int route = ((Number) info.get("Route")).intValue();
			String date = (String) info.get("Date");
			int count = 0;
			db.setAutoCommit(false);
			try
			{
				for (Map<String, Object> m : OfficeServer.rows(f, "SELECT name FROM sqlite_master WHERE type='table'"))
				{
					Table t = tables.get((String) m.get("name"));
					if (t == null || OfficeServer.rows(f, "SELECT 1 FROM pragma_table_info(?) WHERE name='Modified' COLLATE NOCASE", m.get("name")).isEmpty())
						continue;
					for (Map<String, Object> r : OfficeServer.rows(f, "SELECT * FROM \"" + m.get("name") + "\" WHERE Modified=1"))
					{
						upsert(t, r, branch, route, date);
						count++;
					}
				}
				db.commit();
			}
			catch (SQLException e)
			{
				db.rollback();
				throw e;
			}
			finally
			{
				db.setAutoCommit(true);
			}
			info.put("rows", count);
			boolean named = !OfficeServer.rows(f, "SELECT 1 FROM sqlite_master WHERE type='table' AND name='DeviceInfo'").isEmpty();
			List<Map<String, Object>> dev = named ? OfficeServer.rows(f, "SELECT Name FROM DeviceInfo") : List.of();
			info.put("Name", dev.isEmpty() ? null : dev.get(0).get("Name"));
			return info;
		}
	}
}
