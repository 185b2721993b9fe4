/*
 * Runs in the background to merge one set of attribute flags into the entries of several files in
 * their folder's attribute map, then writes that map back or deletes the attribute file when
 * nothing remains. Every file is treated as sharing the first file's parent, so the list must be
 * non-empty. For cloud files, the content goes to a temporary local file that is uploaded, and the
 * SD-card mirror of each synchronized file is then updated as well. The Boolean result can end up
 * null, and onPostExecute posts it with the files and a refresh flag on OttoBus.
 */
package com.selberen.bestcrypt.fragment;

import android.os.AsyncTask;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.local.JavaFile;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.file.removable.SafFile;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.SaveAttributesMultipleMessage;
import com.selberen.bestcrypt.util.Utils;

import java.util.List;
import java.util.Map;

public class SaveAttributesMultipleTask extends AsyncTask<Void, Void, Boolean>
{
    private List<IFile> files;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible on the main thread.
     */
    private boolean isRefreshNeeded;
    private Map<String, Boolean> fileAttributeMap;
    private boolean showHiddenFiles;

    public SaveAttributesMultipleTask(List<IFile> files, Map<String, Boolean> fileAttributeMap, boolean showHiddenFiles)
    {
        this.files = files;
        this.fileAttributeMap = fileAttributeMap;
        this.showHiddenFiles = showHiddenFiles;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        Boolean success = false;
        // Only the first file's parent is read; the attribute map of any other folder is never
        // loaded.
        IFile parentFile = files.iterator().next().getParentFile();
        Map<String, Map<String, Boolean>> map = Utils.getAttributeMap(parentFile);
        for (IFile file : files)
        {
            String name = file.getName();
            Map<String, Boolean> attributeMap = map.get(name);
            if (attributeMap == null)
            {
                // The same fileAttributeMap object is stored under every name that has no entry
                // yet, so those entries share one map.
                map.put(name, fileAttributeMap);
            }
            else
            {
                attributeMap.putAll(fileAttributeMap);
            }
        }
        isRefreshNeeded = false;
        IFile folderAttribute = Utils.getFolderAttribute(parentFile, false);
        if (folderAttribute != null)
        {
            String content = Utils.getContent(map);
            boolean exists;
            if (folderAttribute instanceof SafFile)
            {
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                exists = ((SafFile)folderAttribute).isFileApiAvailable();
            }
            else
            {
                exists = folderAttribute.exists();
            }
            // Null content means no attributes remain: an existing attribute file is deleted, and
            // on success the cached attribute references on the folder and files are cleared; a
            // file that is already missing counts as success.
            if (content == null)
            {
                if (exists)
                {
                    success = folderAttribute.delete();
                    if (success)
                    {
                        if (parentFile instanceof SafFile)
                        {
                            SafFile safFile = (SafFile) parentFile;
                            safFile.setAttributesFile(null);
                        }
                        for (IFile file : files)
                        {
                            file.setAttributeMap(null);
                        }
                        // A refresh is requested only when hidden files are shown.
                        isRefreshNeeded = showHiddenFiles;
                    }
                }
                else
                {
                    success = true;
                }
            }
            else
            {
                // Creating a new attribute file needs a refresh only when hidden files are shown.
                isRefreshNeeded = !exists && showHiddenFiles;
                // The first file's type decides the cloud path for the whole list.
                if (files.iterator().next() instanceof ICloudFile)
                {
                    IFile tempFile = new JavaFile(PrimaryStorage.getDefaultWorkingDir(), Utils.getAttributeFileName());
                    boolean aSuccess = Utils.saveFolderAttributeContent(tempFile, content);
                    if (aSuccess)
                    {
                        ICloudFile cloudFile = (ICloudFile) folderAttribute;
                        success = cloudFile.upload(tempFile, AppContext.getContext().getContentResolver());
                        tempFile.delete();

                        if (success)
                        {
                            // stays null unless the mirror attributes are removed or saved
                            success = null;
                            // From here the mirror step decides the result. Example: upload
                            // succeeds but the mirror save fails, so success stays null, and null
                            // is posted, not true.
                            IFile mirrorFile = JavaFile.getFileForMirrorOnSDCard(files.iterator().next());
                            Map<String, Map<String, Boolean>> mirrorAttributeMap = Utils.getAttributeMap(mirrorFile.getParentFile());
                            IFile mirrorFolderAttribute = Utils.getFolderAttribute(mirrorFile.getParentFile(), false);
                            for (IFile f : files)
                            {
                                if (Storages.isSynchronized(f))
                                {
                                    IFile mirror = JavaFile.getFileForMirrorOnSDCard(f);
                                    String name = mirror.getName();
                                    Map<String, Boolean> attributeMap = mirrorAttributeMap.get(name);
                                    if (attributeMap == null)
                                    {
                                        mirrorAttributeMap.put(name, fileAttributeMap);
                                    }
                                    else
                                    {
                                        attributeMap.putAll(fileAttributeMap);
                                    }
                                }
                            }
                            if (mirrorFolderAttribute != null)
                            {
                                String mirrorContent = Utils.getContent(mirrorAttributeMap);
                                if (mirrorContent == null)
                                {
                                    if (mirrorFolderAttribute.exists())
                                    {
                                        success = mirrorFolderAttribute.delete();
                                    }
                                    else
                                    {
                                        success = true;
                                    }
                                }
                                else if (Utils.saveFolderAttributeContent(mirrorFolderAttribute, mirrorContent))
                                {
                                    success = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Local and SAF attribute files are written in place.
                    success = Utils.saveFolderAttributeContent(folderAttribute, content);
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Posted on the main thread.
        OttoBus.INSTANCE.post(new SaveAttributesMultipleMessage(files, success, isRefreshNeeded));
    }
}
