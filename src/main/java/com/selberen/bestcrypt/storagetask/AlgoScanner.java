/*
 * Background poller that reads a storage's progress once a second and posts the message, caption
 * and position to the task's AlgoHandler as a MESSAGE_CURRENT_ALGO message. The loop ends once the
 * message is "stop" or "Successfully completed".
 */
package com.selberen.bestcrypt.storagetask;

import android.os.Message;

import com.selberen.bestcrypt.crypt.IStorage;

public class AlgoScanner extends Thread {
  public static final int MESSAGE_CURRENT_ALGO = 0;

  private StorageTask.AlgoHandler handler;
  private volatile IStorage storage;

  public AlgoScanner(StorageTask.AlgoHandler h){
    handler = h;
    storage = h.getStorage();
    // Clears the storage's current progress value before polling starts.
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
      // Empty or null messages are not posted, and polling continues.
      if(message == null || message.length() == 0) continue;
      String caption = storage.getProgressCaption();
      int position = storage.getProgressPosition();
      String[] values = new String[]{message, caption, String.valueOf(position)};
      Message msg = handler.obtainMessage(MESSAGE_CURRENT_ALGO);
      msg.obj = values;
      msg.sendToTarget();
    }
  }
}
