package com.selberen.bestcrypt.thumbnail;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Work queue for the thumbnail pool: new tasks go to the head, so the rows the user looks at now
 * are served before the ones scrolled past.
 */
class BlockingLifoQueue extends LinkedBlockingDeque<Runnable> {

    @Override
    public boolean offer(Runnable r) {
        return offerFirst(r);
    }

    @Override
    public boolean offer(Runnable r, long timeout, TimeUnit unit) throws InterruptedException {
        return offerFirst(r, timeout, unit);
    }

    @Override
    public boolean add(Runnable r) {
        addFirst(r);
        return true;
    }

    @Override
    public void put(Runnable r) throws InterruptedException {
        putFirst(r);
    }
}
