/*
 * Static helpers wrap calls that take an API-level-dependent form. Each registerReceiver overload
 * takes one activity type and forwards to that activity's three-argument registerReceiver with the
 * given flags; Home uses it on API 33 and above with RECEIVER_NOT_EXPORTED. createExifInterface
 * builds an ExifInterface from a stream.
 */
package com.zalrafen;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ExifInterface;

import com.zalrafen.forms.connect.Connect;
import com.zalrafen.forms.connect.Register;
import com.zalrafen.forms.connect.Register2;
import com.zalrafen.forms.connect.Retrieve;
import com.zalrafen.forms.connect.SendRetrieve;
import com.zalrafen.forms.invoiceheader.EmailGarmentScans;
import com.zalrafen.forms.invoiceheader.InvoiceHeader;
import com.zalrafen.forms.invoiceheader.MessageList;
import com.zalrafen.forms.settle.Settle;
import com.zalrafen.global.BluetoothDeviceList;

import java.io.IOException;
import java.io.InputStream;

public final class ReceiverRegistrar {

  /**
   * Returns whatever the activity's registerReceiver returns: a matching sticky broadcast Intent,
   * or null.
   */
  public static Intent registerReceiver(Home self, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return self.registerReceiver(receiver, filter, flags);
  }

  public static Intent registerReceiver(Connect self, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return self.registerReceiver(receiver, filter, flags);
  }

  public static Intent registerReceiver(Register2 self, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return self.registerReceiver(receiver, filter, flags);
  }

  public static Intent registerReceiver(Register self, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return self.registerReceiver(receiver, filter, flags);
  }

  public static Intent registerReceiver(Retrieve self, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return self.registerReceiver(receiver, filter, flags);
  }

  public static Intent registerReceiver(SendRetrieve self, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return self.registerReceiver(receiver, filter, flags);
  }

  public static Intent registerReceiver(EmailGarmentScans self, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return self.registerReceiver(receiver, filter, flags);
  }

  public static Intent registerReceiver(InvoiceHeader self, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return self.registerReceiver(receiver, filter, flags);
  }

  public static Intent registerReceiver(MessageList self, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return self.registerReceiver(receiver, filter, flags);
  }

  public static Intent registerReceiver(Settle self, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return self.registerReceiver(receiver, filter, flags);
  }

  public static Intent registerReceiver(BluetoothDeviceList self, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return self.registerReceiver(receiver, filter, flags);
  }

  /**
   * Reads EXIF data from the given stream; an IOException from the constructor reaches the caller.
   */
  public static ExifInterface createExifInterface(
      InputStream inputStream) throws IOException {
    return new ExifInterface(inputStream);
  }
}
