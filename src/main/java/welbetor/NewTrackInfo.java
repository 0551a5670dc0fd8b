/*
 * Plain mutable holder for a track's sample rate and channel fields.
 */
package welbetor;

public final class NewTrackInfo {
	public int sampleRate;
	public int chnlCfg;
	public int chnls;
}
