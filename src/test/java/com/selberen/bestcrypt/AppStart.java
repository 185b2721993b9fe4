package com.selberen.bestcrypt;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The start: runs the app under Robolectric as Android would, on the folder given by -Dstorage
 * (default target/storage) as the primary storage, prints what the main screen shows and writes
 * it to the PNG given by -Dpng (default target/main-screen.png). The clouds' replacements keep
 * their files in the folder given by -Dclouds (default target/clouds). Run it with the README's start
 * command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
        storage.mkdirs();
        File clouds = new File(System.getProperty("clouds", "target/clouds")).getAbsoluteFile();
        Host.startClouds(clouds);
        System.out.println("Clouds: " + clouds + " (Dropbox " + System.getProperty("dropbox.base.url")
                + ", Google Drive " + System.getProperty("googledrive.base.url") + ")");
        Activity main = Host.start(storage);
        System.out.println("Screen: " + main.getClass().getSimpleName());
        System.out.print(Host.describe(main));
        File png = new File(System.getProperty("png", "target/main-screen.png")).getAbsoluteFile();
        Host.screenshot(main, png);
        System.out.println("PNG: " + png);
    }
}
