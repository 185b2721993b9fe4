/*
 * Decodes image files into bitmaps sized near a requested edge length, and lets callers cancel
 * decodes in progress. Each decode registers an Interruption for its file in a shared concurrent
 * map and wraps the file's streams with it. The cancelLoading variants set those flags, either for
 * all files or for the files of one storage, cloud or share, and drop the entries. processImage
 * picks the decoder: BMP files are read fully into memory and decoded from the byte array, while
 * others are decoded from the file stream in two passes, first bounds and then pixels, with a
 * power-of-two sample size from getScale.
 */
package com.selberen.bestcrypt.imageviewer;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.util.Log;

import com.selberen.bestcrypt.AppContext;
import com.selberen.bestcrypt.cloud.Clouds;
import com.selberen.bestcrypt.crypt.IStorage;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.ICloudFile;
import com.selberen.bestcrypt.file.IFile;
import com.selberen.bestcrypt.file.InterruptibleInputStream;
import com.selberen.bestcrypt.file.Interruption;
import com.selberen.bestcrypt.file.share.ShareFile;
import com.selberen.bestcrypt.fragment.OptionsFragment;
import com.selberen.bestcrypt.share.Shares;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapHelper {

    /**
     * Buffer size of the bounds pass and chunk size of the copy loop in decodeImageHard: 65,536
     * bytes.
     */
    private static int BUFFER_SIZE_FOR_DECODE_BOUNDS = 64 * 1024;
    private static String TAG = "BitmapHandler.java";

    
    /**
     * Shared by every decoding thread and the cancel methods; keyed by file, so a second decode of
     * the same file replaces the first one's entry.
     */
    private static Map<IFile,Interruption> interruptionMap = new ConcurrentHashMap<IFile, Interruption>();

    /**
     * Drops the entry of a finished decode, unless a newer decode of the same file replaced it.
     */
    private static void removeInterruption(IFile file, Interruption interruption){
        ((ConcurrentHashMap<IFile, Interruption>) interruptionMap).remove(file, interruption);
    }

    /**
     * Decodes the image, downsampling it when it's larger than <code>suggestedSize</code>,
     * and optionally scales the result to fit exactly into <code>suggestedSize</code>.
     * 
     * @param file
     *            the image file
     * @param contentResolver
     *            content resolver to request image data
     * @return the decoded Bitmap, or null on failure
     */
    private static Bitmap decodeImage(IFile file, int suggestedSize, ContentResolver contentResolver, boolean inSampleSize)
    {
        Bitmap result = null;
        
        // The preference is in megabytes; for example, 4 becomes 4,194,304 bytes, used as the
        // buffer size of the pixel pass.
        int bufferSizeFromPreferences = OptionsFragment.getPictureBufferSizeInMB(AppContext.getContext()) * 1024 * 1024;
        System.out.println("Buffer size " + bufferSizeFromPreferences);
        
        Interruption interruption = new Interruption();
        try{
            // Registered before the stream opens, so a cancel issued during opening or reading can
            // reach this decode.
            interruptionMap.put(file, interruption);
            InputStream imageDataInputStream = new BufferedInputStream(
                    new InterruptibleInputStream(
                            file.getInputStream(contentResolver),
                            interruption),
                    BUFFER_SIZE_FOR_DECODE_BOUNDS);
            imageDataInputStream.mark(bufferSizeFromPreferences);
            
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            boundsOptions.inScaled = false;

            long time = System.currentTimeMillis();
            System.out.println("Processing image first " + file.getAbsolutePath());

            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // allocated, but the stream is consumed, which is why a new one is opened below.
            BitmapFactory.decodeStream(imageDataInputStream, null, boundsOptions);
        
            System.out.println("Processing image first time " + (System.currentTimeMillis() - time));
            // Example: a 4000x3000 image with suggestedSize 1000 gives a sample size of 2.
            int scale = getScale(boundsOptions, suggestedSize);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            
            // Keeps the first-pass flag, so a cancel during either pass stops the second stream.
            interruptionMap.put(file, interruption);

            InputStream imageDataInputStream2;
            try{
                imageDataInputStream.close();
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally{
                // Opened in finally, so the pixel pass gets a new stream from the start of the
                // file even if closing the first one failed.
                imageDataInputStream2 = new BufferedInputStream(
                        new InterruptibleInputStream(
                                file.getInputStream(contentResolver),
                                interruption),
                        bufferSizeFromPreferences);
            }

            long time2 = System.currentTimeMillis();
            System.out.println("Processing image second " + file.getAbsolutePath());
            
            // A sample size of 2 turns 4000x3000 into 2000x1500; the exact scaling below then
            // brings it to the requested size when asked.
            result = BitmapFactory.decodeStream(imageDataInputStream2, null, options);
            System.out.println("Processing image second time " + (System.currentTimeMillis() - time2));

            // try and close the file handle
            imageDataInputStream2.close();

            // if we got an image, scale it to the exact size when requested
            if (result!=null && inSampleSize){
              result = scaleToExactSize(result, suggestedSize);
            }
        }
        catch (IOException e) {
            Log.v(TAG, e.getMessage());
        }
        finally{
            // The conditional removal keeps any entry placed by a newer decode of the same file.
            removeInterruption(file, interruption);
        }

        return result;
    }
    
    private static Bitmap scaleToExactSize(Bitmap result, int finalSize){
        // CENTER keeps the aspect ratio, so the matrix holds one uniform factor, the smaller of
        // finalSize/width and finalSize/height. For example, 2000x1500 to 1000 gives 0.5 and
        // 1000x750, and 500x400 to 1000 gives 2 and 1000x800, so small images are scaled up.
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, result.getWidth(), result.getHeight()),
                new RectF(0, 0, finalSize, finalSize),
                ScaleToFit.CENTER);
        float[] values = new float[9];
        matrix.getValues(values);

        // MSCALE_X and MSCALE_Y are read from the matrix's nine values; with CENTER they are
        // equal.
        return Bitmap.createScaledBitmap(result, (int)(result.getWidth()*values[Matrix.MSCALE_X]), (int)(result.getHeight()*values[Matrix.MSCALE_Y]), true);
    }

    private static double getPreciseScale(Bitmap result, int start){
        if(result.getHeight() > start || result.getWidth() > start)
            return (double)start/ (double)Math.max(result.getHeight(), result.getWidth()); 
        return 1;
    }

    /**
     * Reads the whole image into memory first, then decodes it, downsampling it when it's
     * larger than <code>suggestedSize</code>, and optionally scales the result to fit exactly
     * into <code>suggestedSize</code>.
     * @param file
     *            the image file
     * @param contentResolver
     *            content resolver to request image data
     * @return the decoded Bitmap, or null on failure
     */
    private static Bitmap decodeImageHard(IFile file, int suggestedSize, ContentResolver contentResolver, boolean inSampleSize)
    {
        Bitmap result = null;
        int bufferSizeFromPreferences = OptionsFragment.getPictureBufferSizeInMB(AppContext.getContext()) * 1024 * 1024;
        System.out.println("decodeImageHard begins");
        byte[] imageData = null;
        
        Interruption interruption = new Interruption();
        try{
            // This interruption covers only the read into memory. It is removed before decoding
            // starts, so a cancel cannot stop the decode from the byte array.
            interruptionMap.put(file, interruption);
            InterruptibleInputStream in = new InterruptibleInputStream(
                    file.getInputStream(contentResolver),
                    interruption);
            InputStream imageDataInputStream = new BufferedInputStream(in, bufferSizeFromPreferences);
            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        
            try{
                byte[] bufferReads = new byte[BUFFER_SIZE_FOR_DECODE_BOUNDS];
                int read;
                // Copies the whole stream in 64 KB chunks, so the full encoded file is held in
                // memory before decoding.
                while ((read = imageDataInputStream.read(bufferReads)) != -1) {
                    bufferStream.write(bufferReads, 0, read);
                }
                imageData = bufferStream.toByteArray();
                bufferStream.flush();
            }
            finally{
                imageDataInputStream.close();
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            removeInterruption(file, interruption);
        }
        
        try{

            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            boundsOptions.inScaled = false;

            InputStream imageDataInputStream = new ByteArrayInputStream(imageData);
            BitmapFactory.decodeStream(imageDataInputStream, null, boundsOptions);
            System.out.println("File options " + file.getAbsolutePath());

            // ByteArrayInputStream's mark starts at position 0, so reset rewinds to the beginning
            // of the data for the pixel pass without reading the file again.
            imageDataInputStream.reset();
            // Same rule as in decodeImage: 4000x3000 with suggestedSize 1000 gives a sample size
            // of 2.
            int scale = getScale(boundsOptions, suggestedSize);
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inSampleSize = scale;
            
            result = BitmapFactory.decodeStream(imageDataInputStream, null, options);
            System.out.println("File decoded " + file.getAbsolutePath());

            // try and close the file handle
            imageDataInputStream.close();

            if (result!=null && inSampleSize){
              result = scaleToExactSize(result, suggestedSize);
            }
            
        }
        catch (Exception e) {
            Log.v(TAG, e.getMessage());
        }
        
        System.out.println("decodeImageHard finish");
        return result;
    }

    /**
     * Decodes the image; BMP files are read fully into memory before decoding.
     */
    public static Bitmap processImage(IFile imageFile, int suggestedSize, ContentResolver contentResolver, boolean hard)
    {
         // The extension test is case-insensitive, so "photo.BMP" also goes to decodeImageHard,
         // while a file with no name takes the streamed path. hard is passed on as the flag that
         // requests exact scaling after sampling.
         if(imageFile == null || imageFile.getName() == null){
             return decodeImage(imageFile, suggestedSize, contentResolver, hard);
         }
         else  if(imageFile.getName().toLowerCase().endsWith(".bmp")){
             return decodeImageHard(imageFile, suggestedSize, contentResolver, hard);
         }
         else{
            return decodeImage(imageFile, suggestedSize, contentResolver, hard);
         }
    }
    
    public static Bitmap resize(Bitmap result, int start){
        // Uses the Bitmap overload, which does not step back one power. For example, 4000x3000
        // with start 1000 gives a scale of 4 and a 1000x750 result, and an image within start
        // keeps scale 1 and its size; scaling is done without bilinear filtering.
        int scale = getScale(result, start);
        return Bitmap.createScaledBitmap(result, result.getWidth() / scale, result.getHeight() / scale, false);
    }
    
    private static int getScale(Bitmap result, int start){
        if(!(result.getHeight() > start || result.getWidth() > start))
            return 1; 

        // The ratio becomes a power-of-two exponent: a ratio of 0.25 gives log(0.25)/log(0.5) = 2
        // after rounding, so the scale is 2^2 = 4.
        double scale1 = (double)start/ (double)Math.max(result.getHeight(), result.getWidth());
        int scaleb = (int)Math.round((Math.log(scale1)/Math.log(0.5)));
        return (int)Math.pow(2, scaleb);
    }
    
    private static int getScale(Options options, int start){
        if(!(options.outHeight > start || options.outWidth > start))
            return 1; 

        double scale1 = (double)start/ (double)Math.max(options.outHeight, options.outWidth);
        int scaleb = (int)Math.round((Math.log(scale1)/Math.log(0.5)));
        // One power is dropped, so the sampled image stays larger than the target. A ratio of 0.25
        // gives exponent 2, reduced to 1, for a sample size of 2; a ratio of 0.67 rounds to 1,
        // reduced to 0, for a sample size of 1.
        scaleb = scaleb > 0 ? scaleb - 1 : 0; 
            
        return (int)Math.pow(2, scaleb);
    }

    public static void cancelLoading(){
    	  Log.d("CANCEL", "Processing image bitmap load CANCEL FLAG UP, interruptions = " + interruptionMap.size());
    	  
          Iterator<Interruption> itr = interruptionMap.values().iterator();
          while(itr.hasNext()){
              Interruption interruption = itr.next();
              // Setting the flag is how a running decode learns of the cancel, through the
              // InterruptibleInputStream built with it.
              interruption.setInterrupted(true);
          }
          
          // Clearing the map makes the later conditional removals in the decoders do nothing.
          interruptionMap.clear();
    }
    
    public static void cancelLoading(IStorage storage){
        Log.d("CANCEL", "Processing image bitmap load CANCEL FLAG UP, interruptions = " + interruptionMap.size());
        
        // ConcurrentHashMap iterators are weakly consistent, so decodes can add or remove entries
        // during this loop without an exception, and itr.remove deletes from the map itself.
        Iterator<Entry<IFile,Interruption>> itr = interruptionMap.entrySet().iterator();
        while(itr.hasNext()){
            Entry<IFile,Interruption> entry = itr.next();
            IFile file = entry.getKey();
            IStorage fileStorage = Storages.getStorageToWhomFileBelongs(file);
            // Files outside any storage give null and keep running; only matching entries are
            // flagged and removed.
            if(fileStorage!= null && storage.equals(fileStorage)){
                Interruption interruption = entry.getValue();
                interruption.setInterrupted(true);
                itr.remove();
            }
        }
    }
    
    public static void cancelLoading(Clouds cloud){
        Log.d("CANCEL", "Processing image bitmap load CANCEL FLAG UP, interruptions = " + interruptionMap.size());
        
        Iterator<Entry<IFile,Interruption>> itr = interruptionMap.entrySet().iterator();
        while(itr.hasNext()){
            Entry<IFile,Interruption> entry = itr.next();
            IFile file = entry.getKey();
            // Only cloud files are checked; each file's cloud is resolved from its URI and
            // compared with equals.
            if(file instanceof ICloudFile){
                Clouds cloudToWhomFileBelongs = Clouds.getCloudByUri(file.getUri());
                
                if(cloudToWhomFileBelongs!=null && cloud.equals(cloudToWhomFileBelongs)){
                    Interruption interruption = entry.getValue();
                    interruption.setInterrupted(true);
                    itr.remove();
                }
                
            }
        }
    }
    
    public static void cancelLoading(String share){
        Log.d("CANCEL", "Processing image bitmap load CANCEL FLAG UP, interruptions = " + interruptionMap.size());
        
        Iterator<Entry<IFile,Interruption>> itr = interruptionMap.entrySet().iterator();
        while(itr.hasNext()){
            Entry<IFile,Interruption> entry = itr.next();
            IFile file = entry.getKey();
            // Only share files are checked, matched by the share title looked up from the file's
            // URI.
            if(file instanceof ShareFile){
                String shareToWhomFileBelongs = Shares.getInstance().getShareTitle(file.getUri());
                
                if(shareToWhomFileBelongs!=null && share.equals(shareToWhomFileBelongs)){
                    Interruption interruption = entry.getValue();
                    interruption.setInterrupted(true);
                    itr.remove();
                }
                
            }
        }
    }

}
