/*
 * Polls the storage once per second and posts each non-empty progress message, its caption and its
 * position as a MESSAGE_CURRENT_ALGO message. Polling stops at "stop" or "Successfully completed".
 * The IAlgoHandler is cast to Handler at send time, so implementations must extend Handler.
 */
package com.selberen.bestcrypt.storagetask;

import android.os.Handler;
import android.os.Message;

import com.selberen.bestcrypt.crypt.IStorage;

public class AlgoScannerMod extends Thread {
  public static final int MESSAGE_CURRENT_ALGO = 0;

  private IAlgoHandler handler;
  private volatile IStorage storage;

  public AlgoScannerMod(IAlgoHandler h){
    handler = h;
    storage = h.getStorage();
    storage.setCurrentProgressValue(null);
  }

  public void run() {
    String message = storage.getProgressMessage();
    while(!("stop".equals(message) || "Successfully completed".equals(message))){
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      message = storage.getProgressMessage();
      if(message == null || message.length() == 0) continue;
      String caption = storage.getProgressCaption();
      int position = storage.getProgressPosition();
      String[] values = new String[]{message, caption, String.valueOf(position)};
      // Throws ClassCastException if the IAlgoHandler is not an android.os.Handler.
      Message msg = ((Handler)handler).obtainMessage(MESSAGE_CURRENT_ALGO);
      msg.obj = values;
      msg.sendToTarget();
    }
  }
}
