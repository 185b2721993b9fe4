package com.selberen.bestcrypt.view.pathbar;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.constant.AnimationConstants;
import com.selberen.bestcrypt.file.FileFactory;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.container.NativeFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.thumbnail.ThumbnailLoader;

import java.util.Collections;
import java.util.List;

/**
 * Path bar of the main screen. Child 0 shows the path as buttons (PathButtonLayout) with a button
 * that opens manual input; child 1 is the manual input: a "root" button, the path field and a "go"
 * button. Every directory change goes through ChangeDirectoryTask; the list fragment answers with
 * onDirectoryExists once the target is known to exist.
 */
public class PathBar extends ViewFlipper {

    public enum Mode {
        STANDARD_INPUT, MANUAL_INPUT
    }

    private static final String STATE_SUPER = "superState";
    private static final String STATE_INITIAL_DIRECTORY = "initialDirectory";

    private Mode mCurrentMode = Mode.STANDARD_INPUT;
    private IFile mCurrentDirectory;
    private IFile mInitialDirectory;
    private boolean mDirectoryChanged;

    private final HorizontalScrollView mPathButtonsContainer;
    private final PathButtonLayout mPathButtons;
    private final ImageButton mSwitchToManualModeButton;
    private final EditText mPathEditText;
    private final ImageButton mCdToRootButton;
    private final ImageButton mGoButton;

    public PathBar(Context context) {
        this(context, null);
    }

    public PathBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // standard mode: path buttons + switch to manual input
        LinearLayout standardLayout = new LinearLayout(context);
        standardLayout.setOrientation(LinearLayout.HORIZONTAL);
        mPathButtonsContainer = new HorizontalScrollView(context);
        mPathButtonsContainer.setHorizontalScrollBarEnabled(false);
        mPathButtons = new PathButtonLayout(context);
        mPathButtons.setNavigationBar(this);
        mPathButtonsContainer.addView(mPathButtons, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));
        standardLayout.addView(mPathButtonsContainer, new LinearLayout.LayoutParams(0,
                LayoutParams.MATCH_PARENT, 1f));
        mSwitchToManualModeButton = createButton(context, R.id.btn_switch_to_manual_mode,
                android.R.drawable.ic_menu_edit);
        standardLayout.addView(mSwitchToManualModeButton);
        addView(standardLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // manual mode: cd to root + path field + go
        LinearLayout manualLayout = new LinearLayout(context);
        manualLayout.setOrientation(LinearLayout.HORIZONTAL);
        manualLayout.setGravity(Gravity.CENTER_VERTICAL);
        mCdToRootButton = createButton(context, R.id.btn_cd_to_root, R.drawable.ic_navbar_home);
        manualLayout.addView(mCdToRootButton);
        mPathEditText = new EditText(context);
        mPathEditText.setSingleLine(true);
        mPathEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        mPathEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
        manualLayout.addView(mPathEditText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mGoButton = createButton(context, R.id.btn_go, R.drawable.ic_navbar_accept);
        manualLayout.addView(mGoButton);
        addView(manualLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mSwitchToManualModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // same rules as a long press on the path buttons
                mPathButtons.onLongClick(v);
            }
        });
        mCdToRootButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<IFile> buttons = mPathButtons.getButtonsFilesList();
                IFile root = buttons.isEmpty() ? PrimaryStorage.getPrimaryStorageRoot() : buttons.get(0);
                if (root != null) {
                    mPathEditText.setText(getPathText(root));
                    manualInputCd();
                }
            }
        });
        mGoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                manualInputCd();
            }
        });
        mPathEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    manualInputCd();
                    return true;
                }
                return false;
            }
        });
    }

    private static ImageButton createButton(Context context, int id, int drawableResId) {
        ImageButton button = new ImageButton(context);
        button.setId(id);
        button.setImageResource(drawableResId);
        return button;
    }

    public PathButtonLayout getPathButtonLayout() {
        return mPathButtons;
    }

    public void cd(IFile file) {
        cd(file, false);
    }

    /**
     * Checks the target off the main thread; the result comes back as a ChangeDirectoryMessage.
     */
    public void cd(IFile file, boolean forceNoAnim) {
        if (file != null) {
            new ChangeDirectoryTask(file, forceNoAnim, this).execute();
        }
    }

    /**
     * Called once the new directory is known to exist: rebuilds the buttons (only the changed
     * tail), fades in the new ones unless forceNoAnim, and scrolls to the last one.
     */
    public void onDirectoryExists(IFile newDir, ThumbnailLoader thumbnailLoader, boolean forceNoAnim) {
        mPathButtons.refresh(mCurrentDirectory, newDir);
        mCurrentDirectory = newDir;
        if (thumbnailLoader != null) {
            thumbnailLoader.setCurrentDir(newDir);
        }
        for (int i = 0; i < mPathButtons.getChildCount(); i++) {
            View button = mPathButtons.getChildAt(i);
            if (button.getAlpha() < 1f) {
                if (forceNoAnim) {
                    button.setAlpha(1f);
                } else {
                    button.animate().alpha(1f).setDuration(AnimationConstants.ANIM_DURATION)
                            .setStartDelay(AnimationConstants.ANIM_START_DELAY).start();
                }
            }
        }
        mPathButtonsContainer.post(new Runnable() {
            @Override
            public void run() {
                mPathButtonsContainer.fullScroll(FOCUS_RIGHT);
            }
        });
        if (mCurrentMode == Mode.MANUAL_INPUT) {
            mPathEditText.setText(getPathText(newDir));
        }
    }

    public IFile getCurrentDirectory() {
        return mCurrentDirectory;
    }

    public void setInitialDirectory(IFile initialDir) {
        mInitialDirectory = initialDir;
        cd(initialDir);
    }

    public IFile getInitialDirectory() {
        return mInitialDirectory;
    }

    /**
     * The initial directory outlives a recreated activity, so "home" still leads to it.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        state.putParcelable(STATE_INITIAL_DIRECTORY, mInitialDirectory);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(getClass().getClassLoader());
        super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
        if (mInitialDirectory == null) {
            mInitialDirectory = bundle.getParcelable(STATE_INITIAL_DIRECTORY);
        }
    }

    /**
     * For lists that are no real folder (My storages, Open storages...): the bar shows the fake
     * folder as its only button, and nothing is loaded.
     */
    public void setFakeInitialDirectory(IFile fakeDir) {
        mInitialDirectory = fakeDir;
        mCurrentDirectory = fakeDir;
        mPathButtons.refresh(Collections.singletonList(fakeDir));
        if (mCurrentMode == Mode.MANUAL_INPUT) {
            switchToStandardInput();
        }
    }

    public boolean isDirectoryChanged() {
        return mDirectoryChanged;
    }

    public void setDirectoryChanged(boolean directoryChanged) {
        mDirectoryChanged = directoryChanged;
    }

    /**
     * Leaves manual input, or goes to the folder of the button before the current one. Returns
     * false when there is nowhere to go back to, so the caller can handle the key.
     */
    public boolean pressBack(IFile currentDir) {
        if (mCurrentMode == Mode.MANUAL_INPUT) {
            switchToStandardInput();
            return true;
        }
        int index = mPathButtons.getButtonsFilesList().indexOf(currentDir);
        if (index > 0) {
            mPathButtons.getChildAt(index - 1).performClick();
            return true;
        }
        return false;
    }

    /**
     * The button of the folder that holds the open storage shown in the bar: the one before the
     * first button inside the storage. Null when the bar shows no storage path.
     */
    public IFile getStorageParentButtonFile() {
        int index = getStorageParentButtonIndex();
        return index < 0 ? null : (IFile) mPathButtons.getChildAt(index).getTag();
    }

    public void performStorageParentButtonClick() {
        int index = getStorageParentButtonIndex();
        if (index >= 0) {
            mPathButtons.getChildAt(index).performClick();
        }
    }

    private int getStorageParentButtonIndex() {
        List<IFile> files = mPathButtons.getButtonsFilesList();
        for (int i = 1; i < files.size(); i++) {
            if (files.get(i) instanceof NativeFile && !(files.get(i - 1) instanceof NativeFile)) {
                return i - 1;
            }
        }
        return -1;
    }

    public Mode getMode() {
        return mCurrentMode;
    }

    public void switchToManualInput() {
        mCurrentMode = Mode.MANUAL_INPUT;
        setDisplayedChild(1);
        mPathEditText.setText(getPathText(mCurrentDirectory));
        mPathEditText.setSelection(mPathEditText.getText().length());
        mPathEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mPathEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void switchToStandardInput() {
        mCurrentMode = Mode.STANDARD_INPUT;
        setDisplayedChild(0);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Disabling the bar (while the list is in action mode) disables every button in it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mPathButtons == null) {
            return; // called while the super constructor runs
        }
        for (int i = 0; i < mPathButtons.getChildCount(); i++) {
            mPathButtons.getChildAt(i).setEnabled(enabled);
        }
        mSwitchToManualModeButton.setEnabled(enabled);
        mCdToRootButton.setEnabled(enabled);
        mGoButton.setEnabled(enabled);
        mPathEditText.setEnabled(enabled);
    }

    /**
     * The field shows the path of the folder's URI.
     */
    private static String getPathText(IFile dir) {
        return dir == null ? "" : dir.getUri().getPath();
    }

    private void manualInputCd() {
        String path = mPathEditText.getText().toString().trim();
        if (path.length() == 0) {
            return;
        }
        if (!path.startsWith(IFile.SEPARATOR)) {
            path = IFile.SEPARATOR + path;
        }
        while (path.length() > 1 && path.endsWith(IFile.SEPARATOR)) {
            path = path.substring(0, path.length() - 1);
        }
        // A path inside the current hierarchy (under its first button) keeps the current URI's
        // scheme, authority and nature; any other path gets its nature guessed by FileFactory.
        List<IFile> buttons = mPathButtons.getButtonsFilesList();
        Uri current = mCurrentDirectory == null ? null : mCurrentDirectory.getUri();
        Uri.Builder uri = new Uri.Builder().path(path);
        if (current != null && !buttons.isEmpty() && path.startsWith(buttons.get(0).getUri().getPath())
                && current.getQueryParameter("nature_parameter") != null) {
            uri.scheme(current.getScheme()).authority(current.getAuthority())
                    .appendQueryParameter("nature_parameter", current.getQueryParameter("nature_parameter"));
        } else {
            uri.scheme("file").authority("");
        }
        IFile pathFile = FileFactory.create(uri.build(), true, true, getContext().getContentResolver());
        if (pathFile == null) {
            Toast.makeText(getContext(), R.string.input_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        new ManualInputCdTask(pathFile, this).execute();
    }
}
