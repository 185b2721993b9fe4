/*
 * Gathers the string keys that name Intent actions and the extras carried in Intent bundles, so
 * senders and receivers share one value instead of repeating literals. A receiver matches an
 * action or finds an extra only by exact string equality, so changing any value here breaks the
 * pairing with every component still using the old string. Keys use two prefixes, org.openintents
 * and com.selberen.bestcrypt; the prefix is just part of the key.
 */
package com.selberen.bestcrypt.constant;

/**
 * Class representing intents constants.
 */
public final class IntentConstants {
    /**
     * Actions are compared as whole strings, so this value must equal exactly what any intent
     * filter or sender uses.
     */
    public static final String ACTION_PICK_FILE = "org.openintents.action.PICK_FILE";

    public static final String ACTION_PICK_DIRECTORY = "org.openintents.action.PICK_DIRECTORY";

    public static final String ACTION_GET_TEXT = "org.openintents.action.GET_TEXT";

    public static final String ACTION_REFRESH_LIST = "org.openintents.action.REFRESH_LIST";

    public static final String ACTION_REFRESH_THEME = "org.openintents.action.REFRESH_THEME";

    public static final String ACTION_REFRESH_LIST_ORPHANED = "org.openintents.action.REFRESH_LIST_ORPHANED";

    /**
     * An extra is read back under the key the sender used; when the key is absent, a string getter
     * returns null and a boolean getter returns the default passed to it.
     */
    public static final String EXTRA_TITLE = "org.openintents.extra.TITLE";

    public static final String EXTRA_BUSIER_NAME = "org.openintents.extra.BUSIER_NAME";

    public static final String EXTRA_BUTTON_TEXT = "org.openintents.extra.BUTTON_TEXT";

    public static final String EXTRA_FILTER_MIMETYPE = "org.openintents.extra.FILTER_MIMETYPE";

    public static final String EXTRA_FILTER_FILETYPE = "org.openintents.extra.FILTER_FILETYPE";

    public static final String EXTRA_DIRECTORIES_ONLY = "org.openintents.extra.DIRECTORIES_ONLY";

    public static final String EXTRA_WRITEABLE_ONLY = "org.openintents.extra.WRITEABLE_ONLY";

    public static final String EXTRA_SHOW_CONTROL = "org.openintents.extra.SHOW_CONTROL";

    public static final String EXTRA_MESSAGE = "org.openintents.extra.MESSAGE";

    public static final String EXTRA_DIALOG_TITLE = "org.openintents.extra.DIALOG_TITLE";

    public static final String EXTRA_DIALOG_EXPLANATION = "org.openintents.extra.DIALOG_EXPLANATION";

    public static final String EXTRA_DIALOG_URI = "org.openintents.extra.DIALOG_IS_DIRECTORY";

    public static final String EXTRA_DIALOG_IS_DIRECTORY = "org.openintents.extra.DIALOG_URI";

    public static final String EXTRA_DIALOG_LINK = "org.openintents.extra.DIALOG_LINK";

    public static final String EXTRA_DIALOG_NEED_PARENT = "org.openintents.extra.DIALOG_NEED_PARENT";

    /**
     * This key and several below use the com.selberen.bestcrypt prefix; it is a distinct key from
     * any org.openintents one with the same last segment.
     */
    public static final String EXTRA_DIALOG_ON_CLOUD = "com.selberen.bestcrypt.extra.DIALOG_ON_CLOUD";

    public static final String EXTRA_DIALOG_FILE = "org.openintents.extra.DIALOG_FILE";

    public static final String EXTRA_DIALOG_FILES = "org.openintents.extra.DIALOG_FILES";

    public static final String EXTRA_IS_STORAGE_CREATE_DIALOG = "org.openintents.extra.IS_STORAGE_CREATE_DIALOG";

    public static final String EXTRA_DELETE_RESULT = "com.selberen.bestcrypt.extra.DELETE_RESULT";

    public static final String EXTRA_PASSWORD = "org.openintents.extra.PASSWORD";

    public static final String EXTRA_VALUE = "org.openintents.extra.VALUE";

    public static final String EXTRA_TRUNCATE_POSITION = "com.selberen.bestcrypt.extra.TRUNCATE_POSITION";

    /**
     * A byte array passed as an extra travels inside the Intent bundle, which is limited in size
     * when the Intent goes to another activity or process.
     */
    public static final String EXTRA_BYTE_CACHE = "org.openintents.extra.BYTE_CACHE";

    public static final String EXTRA_DIR_PATH = "org.openintents.extra.DIR_PATH";

    public static final String EXTRA_DIR_PATH_EXTERNAL = "com.selberen.bestcrypt.extra.DIR_PATH_EXTERNAL";

    public static final String EXTRA_FILENAME = "org.openintents.extra.FILENAME";

    public static final String EXTRA_FILE_EXTERNAL = "com.selberen.bestcrypt.extra.FILE_EXTERNAL";

    public static final String EXTRA_FILE_LIST_ADDITIONAL = "org.openintents.extra.FILE_LIST_ADDITIONAL";

    public static final String EXTRA_URI = "org.openintents.extra.URI";

    public static final String EXTRA_FILE = "org.openintents.extra.FILE";

    public static final String EXTRA_FILE_HOLDER = "org.openintents.extra.FILE_HOLDER";

    public static final String EXTRA_STORAGE = "com.selberen.bestcrypt.extra.STORAGE";

    /**
     * Differs from EXTRA_STORAGE only by its final letter, so a reader must ask for the exact key
     * the sender set.
     */
    public static final String EXTRA_STORAGES = "com.selberen.bestcrypt.extra.STORAGES";

    public static final String EXTRA_USB_CANDIDATES = "org.openintents.extra.USB_CANDIDATES";

    public static final String EXTRA_FROM_OI_FILEMANAGER = "org.openintents.extra.FROM_OI_FILEMANAGER";

    public static final String EXTRA_IS_INTERNAL_PLAYBACK_SUPPORTED = "com.selberen.bestcrypt.extra.IS_INTERNAL_PLAYBACK_SUPPORTED";

    /**
     * The value uses the action segment though it serves as an extra key; lookup compares the
     * whole string, so the segment does not change how it is found.
     */
    public static final String EXTRA_IS_FILE_FROM_CONTAINER = "org.openintents.action.EXTRA_IS_FILE_FROM_CONTAINER";

    /**
     * The value's last segment does not follow the constant name, so trace senders and readers by
     * this constant or by its full string.
     */
    public static final String EXTRA_IS_GET_CONTENT_INITIATED = "org.openintents.extra.ENABLE_ACTIONS";

    public static final String EXTRA_SEARCH_QUERY = "org.openintents.extra.SEARCH_QUERY";

    public static final String EXTRA_SEARCH_INIT_PATH = "org.openintents.extra.SEARCH_INIT_PATH";

    public static final String EXTRA_SEARCH_URI_SERIALIZED = "com.selberen.bestcrypt.extra.SEARCH_URI_SERIALIZED";

    public static final String EXTRA_FILE_LIST = "org.openintents.extra.FILE_LIST";

    public static final String EXTRA_FILE_MIMETYPE = "org.openintents.extra.MIMETYPE";

    public static final String EXTRA_FILE_SIZE = "org.openintents.extra.FILE_SIZE";

    public static final String EXTRA_CHECK_STORAGE_STATUS_MESSAGE = "com.selberen.bestcrypt.extra.CHECK_STORAGE_STATUS_MESSAGE";

    public static final String EXTRA_CLOUD_ORDINAL = "com.selberen.bestcrypt.extra.CLOUD_ORDINAL";

    public static final String EXTRA_STORAGE_STATUS = "com.selberen.bestcrypt.extra.STORAGE_STATUS";

    public static final String EXTRA_REQUEST_CODE = "org.openintents.extra.REQUEST_CODE";

    public static final String EXTRA_FILE_EXTENSION = "org.openintents.extra.FILE_EXTENSION";

    public static final String EXTRA_AUTO_OPEN_STORAGE = "org.openintents.extra.EXTRA_AUTO_OPEN_STORAGE";
}
