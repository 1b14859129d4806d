// Shadow of android.bluetooth.BluetoothSocket for the RFID reader stand-in (RfidReader): Robolectric's
// ShadowBluetoothSocket carries the bytes; a connect reaches the reader paired at the socket's address
// or fails as a connect to an absent device does. Registered in src/test/resources/robolectric.properties.
package stubs.reader;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class ReaderSocket extends ShadowBluetoothSocket
{
	@RealObject
	private BluetoothSocket socket;

	@Implementation
	@Override
	protected void connect() throws IOException
	{
		RfidReader reader = RfidReader.at(socket.getRemoteDevice().getAddress());
		if (reader == null)
			throw new IOException("read failed, socket might closed or timeout, read ret: -1");
		super.connect();
		reader.connected(this);
	}

	boolean open()
	{
		return isConnected();
	}
}
