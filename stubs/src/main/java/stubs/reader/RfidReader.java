// Stand-in for the handheld's Bluetooth RFID reader (the one ScannerTSL talks to over an RFCOMM socket):
// a paired device on Robolectric's Bluetooth adapter whose socket (ReaderSocket, the shadow that carries
// the bytes) answers each command line the app sends as ScannerTSL and the screens parse it, and whose
// trigger runs an inventory over the tags it is given (the tags "in range": the input of a run or a test).
package stubs.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * {@link #pair(String)} makes the reader: Bluetooth on, the reader the adapter's one paired device
 * ({@link #ADDRESS}, {@link #NAME}). Tags are given as "EPC" or "EPC@RSSI" separated by commas; an EPC
 * shorter than 96 bits (24 hex digits) is padded on the left with zeros; RSSI defaults to -60.
 * Commands (one per CRLF line) are answered "CS: command", then the command's lines, then "OK:" or
 * "ER:nnn": .vr gives the version (MF:), .ss the trigger switch (SW: on|off), .iv sets the inventory
 * parameters (-x defaults, -r on|off RSSI lines, -o power, -sd/-sl/-so the select mask on the EPC bank,
 * bit offsets counting its 32 bits of CRC and PC) and, without -n, runs an inventory; any other
 * command is taken as is. An inventory reports each tag the mask lets through as "EP: epc" (and
 * "RI: rssi"), then "OK:", or "ER:005" when no tag answers. {@link #pullTrigger()} presses the
 * trigger and runs an inventory with the parameters set; {@link #releaseTrigger()} lets it go.
 * One daemon thread serves every socket the app opens, so the pipes stay open after a socket closes.
 */
public final class RfidReader
{
	public static final String ADDRESS = "00:05:C4:0A:00:01";
	public static final String NAME = "RFID reader (stand-in)";

	private static volatile RfidReader paired;

	private final BluetoothDevice device;
	private final List<String[]> tags = new ArrayList<>();
	private final List<ReaderSocket> sockets = new ArrayList<>();
	private final List<StringBuilder> pending = new ArrayList<>();
	private final ConcurrentLinkedQueue<Object> events = new ConcurrentLinkedQueue<>();
	private volatile boolean triggerOn;
	private boolean rssi;
	private String mask = "";
	private int maskBits, maskOffset;

	private RfidReader(String tagList)
	{
		for (String t : tagList.split(","))
		{
			if (t.trim().isEmpty())
				continue;
			String[] p = t.trim().split("@");
			String epc = ("000000000000000000000000" + p[0]).substring(p[0].length());
			tags.add(new String[] { epc.toUpperCase(), p.length > 1 ? p[1] : "-60" });
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
		Thread t = new Thread(this::serve, "RFID reader stand-in");
		t.setDaemon(true);
		t.start();
	}

	/** Pairs a new reader holding these tags (it replaces the one paired before). */
	public static RfidReader pair(String tagList)
	{
		paired = new RfidReader(tagList);
		return paired;
	}

	/** The reader paired last, or null. */
	public static RfidReader paired()
	{
		return paired;
	}

	/** The reader at this address, or null when none is paired there. */
	static RfidReader at(String address)
	{
		RfidReader r = paired;
		return r != null && r.device.getAddress().equals(address) ? r : null;
	}

	public BluetoothDevice device()
	{
		return device;
	}

	public void pullTrigger()
	{
		triggerOn = true;
		events.add(Boolean.TRUE);
	}

	public void releaseTrigger()
	{
		triggerOn = false;
	}

	void connected(ReaderSocket socket)
	{
		events.add(socket);
	}

	private void serve()
	{
		byte[] buf = new byte[1024];
		while (true)
		{
			Object e;
			while ((e = events.poll()) != null)
			{
				if (e instanceof ReaderSocket)
				{
					sockets.add((ReaderSocket) e);
					pending.add(new StringBuilder());
				}
				else if (!sockets.isEmpty())
					inventory(sockets.size() - 1, "CS: .iv");
			}
			for (int i = sockets.size() - 1; i >= 0; i--)
			{
				ReaderSocket s = sockets.get(i);
				try
				{
					if (!s.open())
						throw new IOException("closed");
					int n = Math.min(s.getOutputStreamSink().available(), buf.length);
					if (n > 0)
						pending.get(i).append(new String(buf, 0, s.getOutputStreamSink().read(buf, 0, n), StandardCharsets.US_ASCII));
					int eol;
					StringBuilder p = pending.get(i);
					while ((eol = p.indexOf("\r\n")) >= 0)
					{
						String line = p.substring(0, eol).trim();
						p.delete(0, eol + 2);
						if (!line.isEmpty())
							answer(i, line);
					}
				}
				catch (IOException ex)
				{
					sockets.remove(i);
					pending.remove(i);
				}
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException ex)
			{
				return;
			}
		}
	}

	private void answer(int i, String command) throws IOException
	{
		String[] words = command.split("\\s+");
		switch (words[0])
		{
			case ".vr":
				send(i, "CS: " + command, "MF: " + NAME, "OK:");
				break;
			case ".ss":
				send(i, "CS: " + command, "SW: " + (triggerOn ? "on" : "off"), "OK:");
				break;
			case ".iv":
				boolean run = true;
				for (int w = 1; w < words.length; w++)
				{
					String value = w + 1 < words.length && !words[w + 1].startsWith("-") ? words[w + 1] : "";
					switch (words[w])
					{
						case "-x":
							rssi = false;
							mask = "";
							break;
						case "-n":
							run = false;
							break;
						case "-r":
							rssi = value.equals("on");
							break;
						case "-sd":
							mask = value.toUpperCase();
							break;
						case "-sl":
							maskBits = Integer.parseInt(value, 16);
							break;
						case "-so":
							maskOffset = Integer.parseInt(value, 16);
							break;
					}
				}
				if (run)
					inventory(i, "CS: " + command);
				else
					send(i, "CS: " + command, "OK:");
				break;
			default:
				send(i, "CS: " + command, "OK:");
		}
	}

	/** Reports the tags the select mask lets through: EP (and RI) lines, then OK:, or ER:005 for none. */
	private void inventory(int i, String echo)
	{
		List<String> lines = new ArrayList<>();
		lines.add(echo);
		for (String[] tag : tags)
		{
			int from = (maskOffset - 32) / 4, to = from + maskBits / 4;
			if (!mask.isEmpty() && (from < 0 || to > tag[0].length() || !tag[0].substring(from, to).equals(mask)))
				continue;
			lines.add("EP: " + tag[0]);
			if (rssi)
				lines.add("RI: " + tag[1]);
		}
		lines.add(lines.size() > 1 ? "OK:" : "ER:005");
		try
		{
			send(i, lines.toArray(new String[0]));
		}
		catch (IOException e)
		{
			// the app has stopped reading this socket
		}
	}

	private void send(int i, String... lines) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (String l : lines)
			sb.append(l).append("\r\n");
		sockets.get(i).getInputStreamFeeder().write(sb.toString().getBytes(StandardCharsets.US_ASCII));
		sockets.get(i).getInputStreamFeeder().flush();
	}
}
