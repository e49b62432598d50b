/*
 * Bounded circular queue shared between threads. It uses its own monitor: add waits while every
 * slot is full, remove waits while none is, and each wakes the other side with notifyAll.
 */
package com.jaltatia.eagle.EWatch;

public class FIFO {

    static final int FIFO_SIZE = 256; // default size
    private int size_ = FIFO_SIZE;

    private int putAt_ = 0;
    private int takeAt_ = 0;
    private int occupied_ = 0;

    private Object[] buffer_ = null;

    public FIFO () {
        this(FIFO_SIZE);
    }

    public FIFO (int size) {

        size_ = size;
        initialize();
    }

    public void initialize () {

        buffer_ = new Object[size_];
        putAt_ = 0;
        takeAt_ = 0;
        occupied_ = 0;
    }

    public boolean isEmpty () {

        return occupied_ == 0;
    }

    public synchronized void flush () {

        // reset to an initial empty state, and wake producers waiting on a full buffer
        initialize ();
        notifyAll();
    }

    public synchronized void add (Object x) {

        while (occupied_ == buffer_.length)
            Wait.on (this);

        occupied_++;
        notifyAll();

        // The index wraps just before use, so it can rest at the buffer length between calls; with
        // size 4 the fifth add turns 4 into 0.
        putAt_ %= buffer_.length;
        buffer_[putAt_++] = x;
    }

    public synchronized Object remove () {

        while (occupied_ == 0)
            Wait.on (this);

        occupied_--;
        notifyAll();

        takeAt_ %= buffer_.length;
        return buffer_[takeAt_++];
    }

}
