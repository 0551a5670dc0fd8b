/*
 * Controller side for track players: shared sync time, stream-info notices, and taking back frames
 * a player no longer needs.
 */
package welbetor;

import zensaren.P2PSClient;

interface IAVPlayerCtl {
    long getSyncTime();
    boolean setSyncTime(long val);
    void notifySyncTimeChanged();
    void notifyVideoInfo(int width, int height, int ssarNum, int sarDen);
    void notifyAudioInfo(int sampleRate, int audioChannels);
    void freeFrame(P2PSClient.DataItem frame);
}
