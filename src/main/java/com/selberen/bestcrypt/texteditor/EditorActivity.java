/*
 * Edits the text of one file: onCreate resolves the file, and a load task's result comes back over
 * OttoBus as a LoadContentMessage, which fills the editor. Saving converts line endings, picks an
 * upload task by the kind of file, and gets the outcome back as an UploadFileMessage.
 * mOriginalContent is the baseline compared with the editor text to tell if there are unsaved
 * edits, and mSavingContent marks that an upload is in progress. The static getEncoding guesses a
 * stream's charset from its first 64 KiB.
 */
package com.selberen.bestcrypt.texteditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.activity.IdleActivity;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.dialog.texteditor.EditorCreateDialog;
import com.selberen.bestcrypt.dialog.texteditor.EditorSaveAsDialog;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.LoadContentMessage;
import com.selberen.bestcrypt.ottobus.message.ResolveIntentMessage;
import com.selberen.bestcrypt.ottobus.message.UploadFileMessage;
import com.selberen.bestcrypt.view.CustomEditText;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Text editor for any IFile (local, SAF, container, cloud, share). The file comes as the
 * "org.openintents.extra.FILE" extra, as EXTRA_STREAM (ACTION_SENDTO) or as data; a directory
 * opens the dialog for a new file in it. The content is loaded by LoadContentTask and saved by
 * the Upload*Task that fits the file, in the line ending chosen in EditorOptionsActivity.
 */
public class EditorActivity extends IdleActivity {

    /**
     * Bundle keys for the restored state; onSaveInstanceState writes them only after the content
     * has loaded.
     */
    private static final String STATE_FILE = "file";
    private static final String STATE_ORIGINAL_CONTENT = "originalContent";
    /**
     * Fragment tags for the create and save-as dialogs.
     */
    private static final String DIALOG_TAG_CREATE = "EditorCreateDialog";
    private static final String DIALOG_TAG_SAVE_AS = "EditorSaveAsDialog";

    private CustomEditText mEditor;
    private IFile mFile;
    /** Text as last loaded or saved; null until the content is loaded. */
    private String mOriginalContent;
    /**
     * Editor text, still with LF line ends, that is being uploaded; non-null while a save runs,
     * which blocks a second save and lets onUploadFileResult accept the result as its own.
     */
    private String mSavingContent;
    /**
     * True when the loaded content is the "too large" message; save, save as and discard are then
     * disabled and the editor can't take focus.
     */
    private boolean mReadOnly;
    /**
     * Only kept in memory; it is not written to the saved state.
     */
    private boolean mFullscreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_editor);
        mEditor = (CustomEditText) findViewById(R.id.editor);
        // Registered before the load task starts so its LoadContentMessage has a subscriber;
        // unregistered in onDestroy.
        OttoBus.INSTANCE.register(this);

        // State is restored only if the original content was saved, which happens only after
        // loading; otherwise the file is resolved from the intent again and reloaded.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_ORIGINAL_CONTENT) != null) {
            // the editor keeps its own (possibly edited) text across recreation
            mFile = savedInstanceState.getParcelable(STATE_FILE);
            mOriginalContent = savedInstanceState.getString(STATE_ORIGINAL_CONTENT);
            // Recomputed the same way as in onLoadContentResult, by comparing with the "too large"
            // string.
            mReadOnly = mOriginalContent.equals(getString(R.string.too_large_file_message));
            mEditor.setFocusable(!mReadOnly);
            setTitle(mFile.getName());
            return;
        }
        mFile = getFileFromIntent(getIntent());
        if (mFile == null) {
            Toast.makeText(this, R.string.editor_not_launched, Toast.LENGTH_LONG).show();
            finish();
        } else if (Boolean.TRUE.equals(mFile.isDirectory())) {
            // On recreation the fragment manager restores a dialog that is already shown, so it is
            // shown here only on first creation.
            if (savedInstanceState == null) {
                Bundle args = new Bundle();
                args.putParcelable("org.openintents.extra.DIR_PATH", mFile);
                NewFileDialog dialog = new NewFileDialog();
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), DIALOG_TAG_CREATE);
            }
        } else {
            setTitle(mFile.getName());
            // Disabled until onLoadContentResult has set the text, so nothing typed before loading
            // is lost.
            mEditor.setEnabled(false);
            new LoadContentTask(mFile, this).execute();
        }
    }

    /**
     * Tries the explicit FILE extra first, then the URI (EXTRA_STREAM for ACTION_SENDTO, else the
     * data URI) via FileFactory, then convertSchemeContentToFile; returns null when none of them
     * gives a file.
     */
    private IFile getFileFromIntent(Intent intent) {
        if (intent.hasExtra("org.openintents.extra.FILE")) {
            return intent.getParcelableExtra("org.openintents.extra.FILE");
        }
        Uri uri = Intent.ACTION_SENDTO.equals(intent.getAction())
                ? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
        if (uri == null) {
            return null;
        }
        IFile file = FileFactory.instance(uri, getContentResolver());
        if (file == null) {
            ResolveIntentMessage result = convertSchemeContentToFile(uri);
            file = result == null ? null : result.getFile();
        }
        return file;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done in onResume so that changes made in EditorOptionsActivity show when the user
        // returns.
        applyPreferences();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mFile != null && mOriginalContent != null) {
            outState.putParcelable(STATE_FILE, mFile);
            outState.putString(STATE_ORIGINAL_CONTENT, mOriginalContent);
        }
    }

    @Override
    protected void onDestroy() {
        OttoBus.INSTANCE.unregister(this);
        super.onDestroy();
    }

    private void applyPreferences() {
        mEditor.setTextSize(TypedValue.COMPLEX_UNIT_SP, EditorOptionsFragment.getFontSize(this));
        // editor theme 0: dark text on white, 1: light text on black
        boolean dark = EditorOptionsFragment.getEditorTheme(this) == 1;
        mEditor.setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
        mEditor.setTextColor(dark ? Color.WHITE : Color.BLACK);
    }

    /** Line ending for saving: 0 LF (Unix), 1 CR LF (Windows), 2 CR (classic Mac). */
    private String getLineEnd() {
        // For example, setting 1 gives "\r\n", and any value other than 1 or 2 falls back to "\n".
        switch (EditorOptionsFragment.getLineEndCharacter(this)) {
            case 1:
                return "\r\n";
            case 2:
                return "\r";
            default:
                return "\n";
        }
    }

    @Subscribe
    public void onLoadContentResult(LoadContentMessage message) {
        // Every load result on the bus reaches this method; results for other files are ignored.
        if (mFile == null || !mFile.equals(message.getFile())) {
            return;
        }
        if (!message.isFileExist() || message.getContent() == null) {
            Toast.makeText(this, R.string.editor_not_launched, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String content = message.getContent();
        // a file over the size limit comes back as the "too large" message: show it, never save it
        mReadOnly = content.equals(getString(R.string.too_large_file_message));
        // The loaded text becomes the baseline, so isModified is false until the user edits.
        mOriginalContent = content;
        mEditor.setText(content);
        mEditor.setEnabled(true);
        mEditor.setFocusable(!mReadOnly);
        // Makes onPrepareOptionsMenu run again so save, save as and discard become enabled.
        invalidateOptionsMenu();
    }

    @Subscribe
    public void onUploadFileResult(UploadFileMessage message) {
        if (mSavingContent == null) {
            return; // not saved by this editor
        }
        // The copy is deleted whether the upload succeeded or not.
        if (message.getFileCopied() != null) {
            message.getFileCopied().delete(); // temporary local copy made for the upload
        }
        // isUploaded is a Boolean; null counts as a failure.
        boolean saved = Boolean.TRUE.equals(message.isUploaded());
        if (saved) {
            // mSavingContent is still in LF form, like the editor text, so comparing it with the
            // editor in isModified works.
            mOriginalContent = mSavingContent;
        }
        // Cleared on failure too, so the user can try to save again.
        mSavingContent = null;
        Toast.makeText(this, saved ? R.string.saveas_file_saved : R.string.saveas_error, Toast.LENGTH_SHORT).show();
        // closeOnSave is true only when the save came from the back-press dialog; a failed save
        // keeps the editor open.
        if (saved && message.isCloseOnSave()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private boolean isModified() {
        // False while read-only or before loading, so back then closes without asking.
        return !mReadOnly && mOriginalContent != null && !mOriginalContent.equals(mEditor.getText().toString());
    }

    private void save(boolean closeOnSave) {
        // Skips the save when read-only, when nothing is loaded yet, or while an upload is already
        // running.
        if (mReadOnly || mOriginalContent == null || mSavingContent != null) {
            return;
        }
        mSavingContent = mEditor.getText().toString();
        // The editor holds LF line ends; with CR LF chosen, "a\nb" is written as "a\r\nb", while
        // mSavingContent keeps "a\nb".
        String content = mSavingContent.replace("\n", getLineEnd());
        // Order matters: cloud files first, then share files, then container files split by
        // whether their storage file is on a share, and every other file goes to the remote
        // upload.
        if (mFile instanceof ICloudFile) {
            new UploadFileTask(mFile, content, closeOnSave).execute();
        } else if (mFile instanceof ShareFile) {
            new UploadFileToShareTask(mFile, content, closeOnSave).execute();
        } else if (mFile instanceof NativeFile) {
            IStorage storage = ((NativeFile) mFile).getStorage();
            if (storage != null && storage.getStorageFile() instanceof ShareFile) {
                new UploadFileToShareNativeTask((NativeFile) mFile, content, closeOnSave).execute();
            } else {
                new UploadFileToRemoteNativeTask((NativeFile) mFile, content, closeOnSave).execute();
            }
        } else {
            new UploadFileToRemoteTask(mFile, content, closeOnSave).execute();
        }
    }

    /**
     * Save as: creates "name" next to file and saves the editor's content into it, which then
     * becomes the edited file.
     */
    public void createNewFileWithContent(IFile file, String name) {
        IFile dir = file == null ? null : file.getParentFile();
        if (dir == null) {
            Toast.makeText(this, R.string.saveas_error, Toast.LENGTH_LONG).show();
            return;
        }
        // With saveContent true, the new file receives the editor text through save(false).
        new CreateFileTask(dir, name, true).execute();
    }

    private class CreateFileTask extends AsyncTask<Void, Void, IFile> {
        private final IFile dir;
        private final String name;
        private final boolean saveContent;
        private boolean exists;

        CreateFileTask(IFile dir, String name, boolean saveContent) {
            this.dir = dir;
            this.name = name;
            this.saveContent = saveContent;
        }

        @Override
        protected IFile doInBackground(Void... params) {
            // Runs off the UI thread because the file may be remote.
            IFile file = FileFactory.getFile(dir, name);
            if (file == null) {
                return null;
            }
            exists = file.exists();
            // Never overwrites: an existing file gives null, and exists picks the error message.
            return exists ? null : file.createNewFile();
        }

        @Override
        protected void onPostExecute(IFile created) {
            if (created == null) {
                Toast.makeText(EditorActivity.this, exists ? R.string.file_on_path_exists : R.string.saveas_error,
                        Toast.LENGTH_LONG).show();
                // With no file open (started on a directory), a failed creation closes the editor;
                // a failed save as keeps the current file open.
                if (!saveContent) {
                    finish();
                }
                return;
            }
            // mFile is switched before save runs, so the upload goes to the new file;
            // mOriginalContent changes only when that upload succeeds.
            mFile = created;
            setTitle(created.getName());
            if (saveContent) {
                save(false);
            } else {
                // The empty baseline makes any typed text count as a change.
                mOriginalContent = "";
                mEditor.setText("");
                invalidateOptionsMenu();
            }
        }
    }

    /** New empty file in the directory the editor was started with. */
    public static class NewFileDialog extends EditorCreateDialog {
        @Override
        public void onOkButtonPressed(IFile dir, String name) {
            ((EditorActivity) getActivity()).new CreateFileTask(dir, name, false).execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_editor, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The same condition as save's guard, so the menu state matches what save will do.
        boolean editable = !mReadOnly && mOriginalContent != null;
        menu.findItem(R.id.menu_save).setEnabled(editable);
        menu.findItem(R.id.menu_save_as).setEnabled(editable);
        menu.findItem(R.id.menu_discard).setEnabled(editable);
        menu.findItem(R.id.menu_fullscreen).setChecked(mFullscreen);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_save) {
            save(false);
        } else if (id == R.id.menu_save_as) {
            Bundle args = new Bundle();
            args.putParcelable("org.openintents.extra.DIALOG_FILE", mFile);
            EditorSaveAsDialog dialog = new EditorSaveAsDialog();
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), DIALOG_TAG_SAVE_AS);
        } else if (id == R.id.menu_discard) {
            // Only resets the editor text to the baseline; nothing is written to the file.
            mEditor.setText(mOriginalContent);
        } else if (id == R.id.menu_fullscreen) {
            mFullscreen = !mFullscreen;
            if (mFullscreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            item.setChecked(mFullscreen);
        } else if (id == R.id.menu_preferences) {
            startActivity(new Intent(this, EditorOptionsActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Without changes, back works as usual; otherwise the user chooses to save, discard or
        // stay.
        if (!isModified()) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.editor_exit)
                .setMessage(R.string.editor_exit_message)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The editor closes only after a successful upload, through
                        // onUploadFileResult.
                        save(true);
                    }
                })
                .setNeutralButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes without saving; the edits are lost.
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Encoding of a text stream from its byte order mark, else UTF-8 when the first 64 KiB decode
     * as UTF-8, else ISO-8859-1 (which reads any byte). Null when the stream can't be read. The
     * stream is read from its start and closed.
     */
    public static String getEncoding(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            // Only the first 64 KiB are checked, so a bad byte later in a large file is not seen.
            byte[] buffer = new byte[64 * 1024];
            int length = 0;
            int read;
            // Reads until the buffer is full or read returns 0 or -1 (end of stream).
            while (length < buffer.length && (read = inputStream.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
            }
            // Byte order marks: EF BB BF for UTF-8, FE FF for UTF-16 big endian, FF FE for UTF-16
            // little endian.
            if (length >= 3 && (buffer[0] & 0xFF) == 0xEF && (buffer[1] & 0xFF) == 0xBB && (buffer[2] & 0xFF) == 0xBF) {
                return "UTF-8";
            }
            if (length >= 2 && (buffer[0] & 0xFF) == 0xFE && (buffer[1] & 0xFF) == 0xFF) {
                return "UTF-16BE";
            }
            if (length >= 2 && (buffer[0] & 0xFF) == 0xFF && (buffer[1] & 0xFF) == 0xFE) {
                return "UTF-16LE";
            }
            // a multi-byte character cut by the buffer end is not an error
            int end = length;
            // Trimmed only when the buffer is full; a shorter read reached the end of the stream,
            // so a cut character there really is malformed.
            if (length == buffer.length) {
                // Drops up to three trailing continuation bytes (10xxxxxx), then their lead byte
                // (11xxxxxx); for a buffer ending in E2 82, end first drops 82, then E2.
                while (end > 0 && length - end < 3 && (buffer[end - 1] & 0xC0) == 0x80) {
                    end--;
                }
                if (end > 0 && (buffer[end - 1] & 0xC0) == 0xC0) {
                    end--;
                }
            }
            try {
                // REPORT makes decode throw on invalid bytes instead of replacing them, which is
                // the UTF-8 test.
                StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(buffer, 0, end));
                return "UTF-8";
            } catch (CharacterCodingException e) {
                // ISO-8859-1 maps each of the 256 byte values to a character, so it decodes any
                // content.
                return "ISO-8859-1";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs on every path, the byte order mark returns included, so callers must not
                // reuse the stream.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
