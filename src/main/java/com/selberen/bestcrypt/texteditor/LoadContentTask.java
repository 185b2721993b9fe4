/*
 * Reads a file's text on a background thread and posts the text, the file and whether it exists on
 * the Otto bus. A shared app wake lock is taken in the constructor and released after the result
 * is posted, keeping the device awake during the read. Files over 1 MB are not read, and a
 * localized too-large message is returned in place of their text.
 */
package com.selberen.bestcrypt.texteditor;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.LoadContentMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LoadContentTask extends AsyncTask<Void, Void, String> {

    private static final int MAX_TEXTFILE_SIZE = 1024 * 1024; //1MB

    private IFile file;
    private PowerManager.WakeLock wakeLock;
    private String tooLargeFileMessage;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    private boolean isFileExist;

    public LoadContentTask(IFile file, Context context) {
        this.file = file;
        // Resolved here from the context so the background thread needs no Context to produce the
        // message.
        tooLargeFileMessage = context.getString(R.string.too_large_file_message);
        wakeLock = ((AppContext) context.getApplicationContext()).getWakeLock();
        // The lock is shared through AppContext and is acquired only if not already held.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        String fileContent = null;
        isFileExist = file.exists();
        if (isFileExist) {
            // Example: a 2,000,000-byte file exceeds 1,048,576 and yields the too-large message, a
            // 0-byte file yields "", and a missing file yields null.
            if (file.length() > 0) {
                if (file.length() > MAX_TEXTFILE_SIZE) {
                    fileContent = tooLargeFileMessage;
                } else {
                    try {
                        ContentResolver cr = AppContext.getContext().getContentResolver();
                        // The encoding is guessed from a separate stream, and UTF-8 is used when
                        // no guess is returned.
                        String encoding = EditorActivity.getEncoding(file.getInputStream(cr));
                        InputStream inputStream = new BufferedInputStream(file.getInputStream(cr), MAX_TEXTFILE_SIZE / 2);
                        try {
                            final InputStreamReader inputStreamReader = new InputStreamReader(inputStream, encoding == null ? "UTF-8" : encoding);
                            final BufferedReader bufferedReader = new BufferedReader(inputStreamReader, MAX_TEXTFILE_SIZE);
                            StringBuilder stringBuilder = new StringBuilder();
                            String str;
                            // readLine strips \n, \r\n or \r and each line gets a "\n", so
                            // "a\r\nb" becomes "a\nb\n"; cancellation stops reading between lines.
                            while (!isCancelled() && (str = bufferedReader.readLine()) != null) {
                                stringBuilder.append(str).append("\n");
                            }
                            fileContent = stringBuilder.toString();
                        } finally {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                fileContent = "";
            }
        }
        return fileContent;
    }

    @Override
    protected void onPostExecute(String s) {
        OttoBus.INSTANCE.post(new LoadContentMessage(s, file, isFileExist));
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

}
