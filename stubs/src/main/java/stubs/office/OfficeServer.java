// Stand-in for the app's office web service ({base}Service.svc/... and {base}ZalrafenMobile.apk): a small
// HTTP server on 127.0.0.1 that keeps its own office database (SQLite, built from stubs/schema.sql and
// stubs/sample.sql) and answers every call the app makes as the app's callers parse it.
package stubs.office;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts with {@link #start(int, File, File)} (port 0 = a free port) or from the command line:
 * {@code OfficeServer [port [dataFolder [dataSql]]]}, or the system properties office.port (8080),
 * office.data (stubs/data) and office.sql. stubs/schema.sql and stubs/sample.sql are looked up under
 * office.stubs (default "stubs", else the working folder). The office database is dataFolder/office.db,
 * created when missing; a given data SQL file replaces the sample and always recreates it.
 * Requests are handled one at a time on the server's own thread.
 */
public final class OfficeServer
{
	private final HttpServer http;
	private final File dbFile;
	final File dataDir;
	final Connection db;
	private final OfficeCalls calls;

	private OfficeServer(int port, File dataDir, File dataSql) throws Exception
	{
		this.dataDir = dataDir;
		dataDir.mkdirs();
		dbFile = new File(dataDir, "office.db");
		boolean create = !dbFile.exists() || dataSql != null;
		if (create)
			Files.deleteIfExists(dbFile.toPath());
		db = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getPath());
		if (create)
		{
			File stubs = new File(System.getProperty("office.stubs", "stubs"));
			if (!new File(stubs, "schema.sql").exists())
				stubs = new File(".");
			runScript(new File(stubs, "schema.sql"));
			runScript(dataSql != null ? dataSql : new File(stubs, "sample.sql"));
		}
		calls = new OfficeCalls(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static OfficeServer start(int port, File dataDir, File dataSql) throws Exception
	{
		return new OfficeServer(port, dataDir, dataSql);
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	/** The office database file, for reading what the server stored. */
	public File getOfficeDatabase()
	{
		return dbFile;
	}

	public void stop()
	{
		http.stop(0);
		try
		{
			db.close();
		}
		catch (SQLException e)
		{
			// closing anyway
		}
	}

	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("office.port", "8080"));
		File data = new File(args.length > 1 ? args[1] : System.getProperty("office.data", "stubs/data"));
		String sql = args.length > 2 ? args[2] : System.getProperty("office.sql");
		OfficeServer s = start(port, data, sql == null ? null : new File(sql));
		System.out.println("Office server on http://127.0.0.1:" + s.getPort() + "/ (database " + s.dbFile.getAbsolutePath() + ")");
	}

	private void runScript(File f) throws Exception
	{
		// sqlite-jdbc runs a statement string holding several statements through sqlite3_exec
		db.createStatement().executeUpdate(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange ex)
	{
		Call c = new Call(ex);
		try
		{
			String path = ex.getRequestURI().getPath();
			int i = path.indexOf("/Service.svc/");
			if (path.endsWith("/ZalrafenMobile.apk"))
				calls.apk(c);
			else if (i >= 0)
			{
				c.method = path.substring(i + "/Service.svc/".length());
				calls.dispatch(c);
			}
			else
				c.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			try
			{
				if (!c.answered)
					c.json(error(t.toString()));
			}
			catch (IOException e)
			{
				// the client is gone
			}
		}
		finally
		{
			ex.close();
		}
	}

	static JSONObject error(String text)
	{
		JSONObject o = new JSONObject();
		try
		{
			o.put("Error", text);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return o;
	}

	//region office database helpers
	List<Map<String, Object>> rows(String sql, Object... args) throws SQLException
	{
		return rows(db, sql, args);
	}

	static List<Map<String, Object>> rows(Connection con, String sql, Object... args) throws SQLException
	{
		List<Map<String, Object>> list = new ArrayList<>();
		try (PreparedStatement ps = prepare(con, sql, args); ResultSet rs = ps.executeQuery())
		{
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next())
			{
				Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.put(md.getColumnName(i), rs.getObject(i));
				list.add(row);
			}
		}
		return list;
	}

	Map<String, Object> row(String sql, Object... args) throws SQLException
	{
		List<Map<String, Object>> l = rows(sql, args);
		return l.isEmpty() ? null : l.get(0);
	}

	Object value(String sql, Object... args) throws SQLException
	{
		Map<String, Object> r = row(sql, args);
		return r == null ? null : r.values().iterator().next();
	}

	int update(String sql, Object... args) throws SQLException
	{
		return exec(db, sql, args);
	}

	static int exec(Connection con, String sql, Object... args) throws SQLException
	{
		try (PreparedStatement ps = prepare(con, sql, args))
		{
			return ps.executeUpdate();
		}
	}

	static PreparedStatement prepare(Connection con, String sql, Object... args) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}

	static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
	//endregion

	/** One request: its method name, parameters (names matched ignoring case), headers and body. */
	static final class Call
	{
		final HttpExchange ex;
		String method = "";
		final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final Map<String, String> replyHeaders = new LinkedHashMap<>();
		String deviceId;
		boolean answered;

		Call(HttpExchange ex)
		{
			this.ex = ex;
			String q = ex.getRequestURI().getRawQuery();
			if (q != null)
			{
				for (String pair : q.split("&"))
				{
					int eq = pair.indexOf('=');
					String name = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					params.put(name, URLDecoder.decode(value, StandardCharsets.UTF_8));
				}
			}
		}

		String param(String name)
		{
			String v = params.get(name);
			return v == null ? "" : v;
		}

		int intParam(String name)
		{
			try
			{
				return Integer.parseInt(param(name).trim());
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}

		String header(String name)
		{
			return ex.getRequestHeaders().getFirst(name);
		}

		byte[] body() throws IOException
		{
			return ex.getRequestBody().readAllBytes();
		}

		void json(JSONObject o) throws IOException
		{
			send(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
		}

		void send(int status, String type, byte[] body) throws IOException
		{
			answered = true;
			// a request body the call did not read (e.g. an upload refused) is taken in first, so the client's send completes
			ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
			ex.getResponseHeaders().set("Content-Type", type);
			for (Map.Entry<String, String> h : replyHeaders.entrySet())
				ex.getResponseHeaders().set(h.getKey(), h.getValue());
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(body);
			}
		}

		/**
		 * A download as the app reads it: a 1024-byte status block ("Success" or an error text,
		 * padded with spaces), then the file, with the whole length as Content-Length.
		 */
		void download(String status, byte[] file) throws IOException
		{
			byte[] s = status.getBytes(StandardCharsets.UTF_8);
			byte[] body = new byte[1024 + (file == null ? 0 : file.length)];
			java.util.Arrays.fill(body, 0, 1024, (byte) ' ');
			System.arraycopy(s, 0, body, 0, Math.min(s.length, 1024));
			if (file != null)
				System.arraycopy(file, 0, body, 1024, file.length);
			send(200, "application/octet-stream", body);
		}
	}
}
