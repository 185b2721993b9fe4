/*
 * Collects the images in a picture's folder on a background thread, optionally deleting one
 * picture first, and posts the list together with the original picture on the OttoBus.
 */
package com.selberen.bestcrypt.imageviewer;

import android.os.AsyncTask;

import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.filter.CompositeFilter;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.ottobus.OttoBus;
import com.selberen.bestcrypt.ottobus.message.GetPicturesMessage;
import com.selberen.bestcrypt.util.Utils;

import java.util.ArrayList;

public class GetPicturesTask extends AsyncTask<Void,Void,ArrayList<IFile>> {
    
    private IFile pictureFile;
    private IFile pictureToDelete;

    public GetPicturesTask(IFile file, IFile pictureToDelete){
        this.pictureFile = file;
        this.pictureToDelete = pictureToDelete;
    }

    @Override
    protected ArrayList<IFile> doInBackground(Void... params) {
        ArrayList<IFile> pictures = null;

        if(pictureToDelete!=null){
            // Deleting before the search keeps the removed picture out of the list.
            pictureToDelete.delete();
        }

        IFile parentFile = this.pictureFile.getParentFile();
        if(parentFile==null){
            return null;
        }
        // Only files passing the filter built from the image types Android supports are returned.
        pictures = Utils.searchIn(parentFile, new CompositeFilter(OptionsFragment.getImageSupportedByAndroid()), true, false, 0);
        
        return pictures;
    }
    
    @Override
    protected void onPostExecute(ArrayList<IFile> result) {
        if(result==null){
            result = new ArrayList<IFile>();
        }
        
        // A null or empty result still yields a list holding the starting picture, so the posted
        // message always has at least one entry.
        if(result.isEmpty()){
            result.add(pictureFile);
        }
        
        OttoBus.INSTANCE.post(new GetPicturesMessage(result,pictureFile));
    }
    
}
