/*
 * Track player contract: start, push frames, check end, query buffered length and time, pause, set
 * a surface and close.
 */
package welbetor;

import android.view.Surface;

import zensaren.P2PSClient;

interface IMediaTrackPlayer {
    void start();
    void close();
    void pushFrame(P2PSClient.DataItem frame);
    boolean eof();
    int getBufferLength();
    long getTime();
    void notifySyncTimeChanged();
    void setSurface(Surface s);
    void pause(boolean p);
}
