package com.selberen.bestcrypt.file;

import java.util.concurrent.TimeUnit;

/**
 * A point in time, as a count in some time unit since the epoch.
 */
public final class FileTime {
    private final long value;
    private final TimeUnit unit;

    private FileTime(long value, TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public static FileTime from(long value, TimeUnit unit) {
        return new FileTime(value, unit);
    }

    public long toMillis() {
        return unit.toMillis(value);
    }
}
