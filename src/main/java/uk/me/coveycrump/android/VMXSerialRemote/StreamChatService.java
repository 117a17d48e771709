package uk.me.coveycrump.android.VMXSerialRemote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The part of the chat services that does not depend on the kind of link: the state, the
 * messages to the current Handler, the thread that opens the link and the thread that reads it.
 * Subclasses only say how a link to their last peer is opened.
 */
public abstract class StreamChatService implements ChatServiceInterface {

    private Handler mHandler;
    private ClientCallbackInterface mCallback = null;
    private int mState = STATE_NONE;
    // Bumped by every start and stop, so a thread of an older link reports nothing
    private int mGeneration = 0;
    private Closeable mLink = null;
    private OutputStream mOutStream = null;

    protected StreamChatService(Handler handler) {
        mHandler = handler;
    }

    /**
     * Opens a link to the last peer, blocking until it is made. hold() is called with the link
     * before blocking, so that stop() can break it off.
     *
     * @return The name of the peer, for the connected title
     */
    protected abstract String openLink(int generation) throws IOException;

    /** Whether there is a last peer that restart() can reconnect to. */
    protected abstract boolean hasPeer();

    @Override
    public synchronized void registerCallbacks(ClientCallbackInterface cb) {
        mCallback = cb;
    }

    @Override
    public synchronized void unregisterCallbacks() {
        mCallback = null;
    }

    @Override
    public synchronized void changeHandler(Handler ph) {
        mHandler = ph;
    }

    @Override
    public synchronized int getState() {
        return mState;
    }

    protected synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    @Override
    public synchronized void restart() {
        if (hasPeer()) startConnecting();
    }

    /**
     * Drops any current link and opens a new one to the last peer in the background.
     */
    protected synchronized void startConnecting() {
        closeLink();
        final int generation = ++mGeneration;
        setState(STATE_CONNECTING);
        new Thread("ChatServiceConnect") {
            @Override
            public void run() {
                try {
                    String name = openLink(generation);
                    // Checked and announced under one lock, so a stop cannot come in between
                    synchronized (StreamChatService.this) {
                        if (generation != mGeneration) return;
                        sendText(MESSAGE_DEVICE_NAME, MainActivity.DEVICE_NAME, name);
                        setState(STATE_CONNECTED);
                    }
                } catch (IOException e) {
                    fail(generation, "Unable to connect device");
                }
            }
        }.start();
    }

    /**
     * Called by openLink with the link before it blocks on it. When a stop or another start has
     * come in the meantime, the link is closed and an IOException thrown.
     */
    protected synchronized void hold(int generation, Closeable link) throws IOException {
        if (generation != mGeneration) {
            link.close();
            throw new IOException("Connection was cancelled");
        }
        mLink = link;
    }

    /**
     * Called by openLink once the link is open: starts reading it.
     */
    protected synchronized void connected(final int generation, final InputStream in, OutputStream out) {
        if (generation != mGeneration) return;
        mOutStream = out;
        new Thread("ChatServiceRead") {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    int bytes;
                    while ((bytes = in.read(buffer)) >= 0) {
                        byte[] data = Arrays.copyOf(buffer, bytes);
                        ClientCallbackInterface cb;
                        synchronized (StreamChatService.this) {
                            if (generation != mGeneration) return;
                            cb = mCallback;
                        }
                        if (cb != null) cb.receiverCallback(data);
                        synchronized (StreamChatService.this) {
                            mHandler.obtainMessage(MESSAGE_READ, bytes, -1, data).sendToTarget();
                        }
                    }
                } catch (IOException e) {
                    // Treated as the end of the link, below
                }
                fail(generation, "Device connection was lost");
            }
        }.start();
    }

    /**
     * Reports a failed or lost link, unless it was stopped or replaced meanwhile.
     */
    protected synchronized void fail(int generation, String toast) {
        if (generation != mGeneration) return;
        mGeneration++;
        closeLink();
        sendText(MESSAGE_TOAST, MainActivity.TOAST, toast);
        setState(STATE_NONE);
    }

    protected synchronized void sendText(int what, String key, String text) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private void closeLink() {
        if (mLink != null) {
            try {
                mLink.close();
            } catch (IOException e) {
                // Nothing more can be done with a link that fails to close
            }
        }
        mLink = null;
        mOutStream = null;
    }

    @Override
    public synchronized void stop() {
        mGeneration++;
        closeLink();
        if (mState != STATE_NONE) setState(STATE_NONE);
    }

    @Override
    public void write(byte[] out) {
        OutputStream stream;
        int generation;
        synchronized (this) {
            if (mState != STATE_CONNECTED || mOutStream == null) return;
            stream = mOutStream;
            generation = mGeneration;
        }
        try {
            stream.write(out);
            stream.flush();
        } catch (IOException e) {
            fail(generation, "Device connection was lost");
        }
    }
}
