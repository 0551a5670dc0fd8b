/*
 * One queue entry: a PCM chunk with its start timestamp, or a format header when buffer is null.
 */
package welbetor;

final class SoundPlayerBuffer {

    public byte[] buffer;
    public long timeStamp;
    public NewTrackInfo trackInfo;

    public SoundPlayerBuffer(byte[] b, long timeStamp) {
        this.buffer = b;
        this.timeStamp = timeStamp;
        this.trackInfo = null;
    }
}
