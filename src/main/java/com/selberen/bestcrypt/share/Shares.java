/*
 * Keeps one process-wide registry for SMB shares: live connections keyed by share title, and open
 * smbj files and byte channels keyed by file Uri, all in plain HashMaps shared through the
 * singleton. Saved shares are kept as a title-to-URI map, stored as JSON in the default
 * SharedPreferences and reread on every lookup. A Uri belongs to a share when its
 * "nature_parameter" query value starts with the nature prefix, and the rest of that value is the
 * share title. Paths inside a share are measured against the root path, which is the separator
 * followed by the title. Teardown goes from files to connection: logout and closeChannel close or
 * drop the open files before the connection itself is closed.
 */
package com.selberen.bestcrypt.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hierynomus.smbj.share.File;
import com.selberen.bestcrypt.channel.SeekableByteChannel;
import com.selberen.bestcrypt.channel.ShareChannel;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.file.share.wrapper.SmbConnection;
import com.selberen.bestcrypt.misc.Connectivity;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class stores all live connections for shares
 * It also stores all opened files
 * And all open channels for all locations
 */
public class Shares {

  public static final String ACTION_SHARE_CHANGED = "com.selberen.bestcrypt.action.ACTION_SHARE_DELETED";
  /**
   * Passed to startActivityForResult when launching ShareActivity, and matched again by
   * isRequestCodeShareService when the result comes back.
   */
  private static final int REQUEST_CODE_SERVICE = 106;
  /**
   * A share's nature value is this prefix followed by the title, as built by getShareNature.
   * getShareTitle strips the prefix to get the title back.
   */
  private static final String NATURE_SUFFIX = "com.selberen.bestcrypt.nature.share.";

  // Singleton architecture
  private static volatile Shares instance = null;
  /**
   * The instance is created lazily under the class lock, so concurrent first calls still build
   * only one registry.
   */
  public static synchronized Shares getInstance(){
    if(instance == null) instance = new Shares();
    return instance;
  }
  /**
   * Keyed by share title. Entries are added only by addService, after the share has been saved,
   * and removed by logout or removeService.
   */
  private final Map<String, SmbConnection> smbConnectionMap = new HashMap<>();
  // every opened file is inserted here
  private final Map<Uri, File> openFileMap = new HashMap<>();
  // a channel is storing for every location
  private final Map<Uri, SeekableByteChannel> channelMap = new HashMap<>();

  private Shares() {
    // private constructor
  }

  /**
   * With a null title, no extras are added and the share screen opens empty.
   */
  public static void startShareActivityForResult(Activity activity){
    startShareActivityForResult(activity, null);
  }

  public static void startShareActivityForResult(Activity activity, String title){
    Intent intent = new Intent(activity, ShareActivity.class);
    int code = getInstance().getRequestCodeService();
    if(title != null) {
      URI uri = getUrl(title, activity);
      intent.putExtra("EXTRA_SHARE_TITLE", title);
      intent.putExtra("EXTRA_SHARE_SERVER_NAME", uri.getHost());
      // substring(1) drops the leading slash of the URI path, so that only the share name remains.
      intent.putExtra("EXTRA_SHARE_ROOT_NAME", uri.getPath().substring(1));
      intent.putExtra("EXTRA_SHARE_USER_NAME", uri.getUserInfo());
    }
    activity.startActivityForResult(intent, code);
  }

  /**
   * Returns the root file of the share with the given title.
   *
   * @param title the name of service
   * @return the root file of the share
   */
  public IFile getRoot(String title){
    return new ShareFile(title);
  }

  /**
   * Returns null for a Uri that does not carry a share nature, whereas the String overload builds
   * a root for any title.
   */
  public IFile getRoot(Uri uri){
    String title = getShareTitle(uri);
    if(title == null) return null;
    return new ShareFile(title);
  }

  /**
   * Returns a title of server derived from uri
   *
   * @param uri the file uri
   * @return the share title, or null if the uri has no share nature
   */
  public String getShareTitle(Uri uri) {
    String param = uri.getQueryParameter("nature_parameter");
    if(hasShareNature(uri))
      return param.replace(NATURE_SUFFIX, "");
    return null;
  }

  /**
   * Returns what follows the first occurrence of the root path. For example, if SEPARATOR is "/",
   * path "/docs/a/b.txt" with title "docs" gives root "/docs" and the result "/a/b.txt".
   */
  public String getInternalPath(String path, String title) {
    String root = getRootPath(title);
    return path.substring(path.indexOf(root) + root.length());
  }

  public String getRootPath(String title) {
    return IFile.SEPARATOR + title;
  }

  /**
   * Rereads the whole map from preferences and returns null for an unknown title.
   */
  public static URI getUrl(String title, Context context){
    Map<String, URI> shareMap = getShareMap(context);
    return shareMap.get(title);
  }

  /**
   * A title already saved with an equal URI returns true without writing, and one saved with a
   * different URI returns false. A URI already saved under another title also returns false.
   * Otherwise the pair is added and the result is whether the map could be persisted.
   */
  private boolean saveShare(String title, URI uri, Context context) {
    Map<String, URI> shareMap = getShareMap(context);
    if(shareMap.containsKey(title))
      return uri.equals(shareMap.get(title));
    if(shareMap.containsValue(uri))
      return false;
    shareMap.put(title, uri);
    return saveShareMap(shareMap, context);
  }

  /**
   * The map is stored as JSON under "SHARES_MAP". The anonymous TypeToken keeps the generic
   * HashMap<String, URI> type so that Gson rebuilds URI values. A missing key yields a new empty
   * map.
   */
  public static Map<String, URI> getShareMap(Context context) {
    SharedPreferences sp  = PreferenceManager.getDefaultSharedPreferences(context);
    Gson gson = new Gson();
    String json = sp.getString("SHARES_MAP", null);
    Type type = new TypeToken<HashMap<String, URI>>(){}.getType();
    if(json == null) return new HashMap<>();
    return gson.fromJson(json, type);
  }

  /**
   * Replaces the whole stored map. commit writes synchronously and reports whether the write
   * succeeded.
   */
  public static boolean saveShareMap(Map<String,URI> shareMap, Context context){
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    Gson gson = new Gson();
    String json = gson.toJson(shareMap);
    editor.putString("SHARES_MAP", json);
    return editor.commit();
  }

  /**
   * One channel is cached per file Uri. It is created on first request and then reused until
   * removeChannel or closeChannel drops it.
   */
  public SeekableByteChannel getChannel(ShareFile file){
      SeekableByteChannel channel;
    if(channelMap.containsKey(file.getUri())) {
      channel = channelMap.get(file.getUri());
    } else {
      channel = new ShareChannel(file);
      channelMap.put(file.getUri(), channel);
    }
      System.out.println("ZZZZZZZZZZZZZZZZZ: create Channel " + channel.toString());
    return channel;
  }

  /**
   * Drops both the channel and the open-file entry without closing either. The caller owns the
   * returned channel.
   */
  public SeekableByteChannel removeChannel(ShareFile file){
    SeekableByteChannel channel = channelMap.remove(file.getUri());
    openFileMap.remove(file.getUri());
    return channel;
  }

  /**
   * The connection is unregistered first. Every open file under the share is removed through the
   * iterator, which avoids a ConcurrentModificationException. Files are closed only while the
   * connection is alive and are otherwise just forgotten. The connection is closed last.
   */
  public void logout(String title) throws IOException {
    SmbConnection connection = smbConnectionMap.remove(title);
    Iterator<Map.Entry<Uri, File>> iterator = openFileMap.entrySet().iterator();
    while(iterator.hasNext()){
      Map.Entry<Uri, File> entry = iterator.next();
      if(isInside(title, entry.getKey())) {
        if (connection != null && connection.isConnectionAlive()) {
          entry.getValue().close();
        }
        iterator.remove();
      }
    }
    if(connection != null && connection.isConnectionAlive()) {
      connection.close();
    }
  }

  /**
   * Returns null when no connection is registered for the title.
   */
  public SmbConnection getService(String title){
    return smbConnectionMap.get(title);
  }

  public boolean isOnDisconnectedService(Uri uri) {
    return isOnDisconnectedService(getShareTitle(uri));
  }

  /**
   * True when there is no registered connection, or when the registered one is no longer alive.
   */
  public boolean isOnDisconnectedService(String title) {
    return getService(title) == null || !getService(title).isConnectionAlive();
  }

  /**
   * The connection is cached only if saveShare succeeds, so every cached connection has a matching
   * saved entry.
   */
  public boolean addService(String title, URI url, SmbConnection connection, Context context) throws URISyntaxException {
    boolean result = saveShare(title, url, context);
    if(result) {
      smbConnectionMap.put(title, connection);
    }
    return result;
  }

  public boolean isChannelOpen(Uri uri) {
    return channelMap.get(uri) != null;
  }
  public boolean isFileOpen(Uri uri) {
    return openFileMap.get(uri) != null;
  }

  /**
   * The cast expects channels stored for this Uri to be ShareChannel instances. The smbj file held
   * by the channel is closed before both entries are removed.
   */
  public void closeChannel(Uri uri) {
    ShareChannel channel = (ShareChannel) channelMap.remove(uri);
    if(channel != null && channel.getOpenFile() != null)
      channel.getOpenFile().close();
    openFileMap.remove(uri);
  }

  /**
   * The entry is removed before closing, so a failure on close is printed and the share stays
   * unregistered.
   */
  public void removeService(String title) {
    SmbConnection connection = smbConnectionMap.remove(title);
    if(connection != null && connection.isConnectionAlive()){
      try {
        connection.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * True when the title is not saved. Otherwise the result is whether the map without that title
   * could be persisted. Any live connection is left to removeService.
   */
  public boolean removeShare(Share share, Context context) {
    Map<String, URI> shares = getShareMap(context);
    if(!shares.containsKey(share.getShareName())) return true;
    URI url = shares.remove(share.getShareName());
    return saveShareMap(shares, context);
  }

  public static boolean hasShareNature(Uri uri){
    String param = uri.getQueryParameter("nature_parameter");
    return param.startsWith(NATURE_SUFFIX);
  }

  /**
   * Matches strict descendants only. With root "/docs", "/docs/a" is inside, while "/docs" and
   * "/docsX/a" are not.
   */
  public boolean isInside(String title, Uri uri) {
    String rootPath = getRoot(title).getUri().getPath();
    return uri.getPath().startsWith(rootPath + IFile.SEPARATOR) && uri.getPath().length()>rootPath.length();
  }
  /**
   * Unlike the overload above, no separator is required after the root. With root "/docs",
   * "/docsX/a" counts as inside too.
   */
  public boolean isInside(Uri uri) {
    String rootPath = getRoot(getShareTitle(uri)).getUri().getPath();
    return uri.getPath().startsWith(rootPath) && uri.getPath().length()>rootPath.length();
  }

  /**
   * False for anything that is not a share root or inside its share. Otherwise true when the
   * share's connection is missing or dead, or when the device has no network.
   */
  public static boolean isFileOnDisconnectedShare(IFile file, Context context) {
    String shareTitle = getInstance().getShareTitle(file.getUri());
    if (shareTitle == null
        || (!getInstance().isShareRoot(file)
        && !getInstance().isInside(shareTitle, file.getUri())))
      return false;
    return !(getInstance().isConnected(shareTitle))
        || !Connectivity.isConnectionPresent(context);
  }

  /**
   * False for titles with no registered connection, and otherwise the connection's liveness.
   */
  public boolean isConnected(String title) {
    if(smbConnectionMap.containsKey(title)){
      return smbConnectionMap.get(title).isConnectionAlive();
    }
    return false;
  }
  /**
   * Checks only that a connection is registered, not that it is alive.
   */
  public boolean isConnected(Uri uri) {
    String title = getShareTitle(uri);
    return smbConnectionMap.containsKey(title);
  }

  public void addOpenFile(Uri uri, File openFile) {
    openFileMap.put(uri, openFile);
  }
  public File removeOpenFile(Uri uri) {
    return openFileMap.remove(uri);
  }

  /**
   * Keyed by the channel file's Uri, replacing any channel already cached there.
   */
  public void addChannel(SeekableByteChannel channel) {
    channelMap.put(channel.getChannelFile().getUri(), channel);
  }

  public int getRequestCodeService() {
    return REQUEST_CODE_SERVICE;
  }

  /**
   * Builds a fresh ShareFile root from the title in the Uri and compares it with equals.
   */
  public boolean isShareRoot(IFile file) {
    if(file instanceof ShareFile){
      IFile shareRoot = getRoot(getShareTitle(file.getUri()));
      return shareRoot.equals(file);
    }
    return false;
  }

  /**
   * Returns the saved URI as a string, or null for an unknown title.
   */
  public String getSharePath(String title, Context context) {
    URI uri = getShareMap(context).get(title);
    if(uri == null) return null;
    return uri.toString();
  }
  public static boolean isRequestCodeShareService(int requestCode) {
    return requestCode == REQUEST_CODE_SERVICE;
  }

  public static String getShareNature(String shareTitle) {
    return NATURE_SUFFIX + shareTitle;
  }


  /**
   * Files without a share nature or title count as not disconnected. Otherwise the result is true
   * when there is no network, or when the share's connection is missing or not alive.
   */
  public static boolean isOnDisconnectedShare(IFile file, boolean isConnectionPresent) {
    if(!Shares.hasShareNature(file.getUri())) return false;
    String title = Shares.getInstance().getShareTitle(file.getUri());
    if(title == null) return false;
    return (!isConnectionPresent
          || Shares.getInstance().isOnDisconnectedService(title)
          || !Shares.getInstance().getService(title).isConnectionAlive());
  }

  public static boolean isOnDisconnectedShare(IFile file, Context context) {
    return isOnDisconnectedShare(file, Connectivity.isConnectionPresent(context));
  }
}
