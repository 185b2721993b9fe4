package com.selberen.bestcrypt.file;

import android.os.Parcel;

import com.selberen.bestcrypt.file.local.JavaFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileHolderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void travelsThroughParcel() throws Exception {
        FileHolder holder = new FileHolder(new JavaFile(tmp.newFile("song.mp3")), "audio/mpeg",
                RuntimeEnvironment.getApplication());
        Parcel parcel = Parcel.obtain();
        holder.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FileHolder back = FileHolder.CREATOR.createFromParcel(parcel);
        assertEquals(holder.getFile().getUri(), back.getFile().getUri());
        assertEquals("audio/mpeg", back.getMimeType());
    }
}
