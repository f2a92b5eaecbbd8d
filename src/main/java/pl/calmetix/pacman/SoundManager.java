/*
 * Gives each sound path its own SoundPool limited to one stream, so each index plays at most one
 * instance at a time. The constructor opens each asset, trying .mp3 and then .wav, loads the first
 * valid file and keeps its sound id. play restarts a sound by first stopping its previous stream,
 * and stop ends it. A sound id or stream id of 0 means none, so play ignores an index with no
 * loaded file.
 */
package pl.calmetix.pacman;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.io.FileDescriptor;
import java.io.IOException;

/** Manages loading and playback of sound effects using Android's SoundPool.
 *  Supports both MP3 and WAV formats, and provides start/stop control per sound index.
 */
public final class SoundManager
{
    private static final String[] SUFFIXES = {".mp3", ".wav"};

    /**
     * Parallel arrays indexed by sound index. streamIds holds the playing stream, or 0 when none
     * is playing.
     */
    public SoundPool[] pools;
    private int[] soundIds;
    private int[] streamIds;
    private float[] volumes;
    private AssetFileDescriptor[] fileDescriptors;

    
    public SoundManager(String[] paths)
    {
        this.pools = new SoundPool[paths.length];
        this.soundIds = new int[paths.length];
        this.streamIds = new int[paths.length];
        this.volumes = new float[paths.length];
        this.fileDescriptors = new AssetFileDescriptor[paths.length];

        int idx = 0;
        while (idx < paths.length)
        {
            // The arguments are max streams 1, stream type 3 (AudioManager.STREAM_MUSIC) and
            // source quality 0.
            this.pools[idx] = new SoundPool(1, 3, 0);

            // Try loading sound file with supported suffixes (.mp3 first, then .wav)
            int ext = 0;
            while (ext < 2)
            {
                // A leading slash is stripped before the suffix is added, since asset paths are
                // relative.
                String fullPath = paths[idx].startsWith("/") ? paths[idx].substring(1) + SUFFIXES[ext] : paths[idx] + SUFFIXES[ext];

                try
                {
                    this.fileDescriptors[idx] = Assets.manager.openFd(fullPath);
                    FileDescriptor fd = this.fileDescriptors[idx].getFileDescriptor();

                    // The first suffix that opens with a valid descriptor ends the search.
                    // Otherwise the slot is set to null before the next suffix is tried.
                    if (fd.valid())
                    {
                        break;
                    }

                    this.fileDescriptors[idx] = null;
                }
                catch (IOException ioe)
                {
                    this.fileDescriptors[idx] = null;
                }
                ++ext;
            }

            // Load sound into the pool
            if (this.pools[idx] != null && this.soundIds[idx] == 0 && this.fileDescriptors[idx] != null)
            {
                this.soundIds[idx] = this.pools[idx].load(this.fileDescriptors[idx], 1);
            }

            // The pool keeps its own copy of the descriptor, so the asset's one is closed.
            if (this.fileDescriptors[idx] != null)
            {
                try
                {
                    this.fileDescriptors[idx].close();
                }
                catch (IOException ioe)
                {
                }
            }

            // The same volume is used for the left and right channels in play.
            this.volumes[idx] = 1.0F;
            ++idx;
        }
    }

    public final void stop(int index)
    {
        if (this.pools[index] != null && this.streamIds[index] > 0)
        {
            this.pools[index].stop(this.streamIds[index]);
            this.streamIds[index] = 0;
        }
    }

    public final void play(int index, int loop)
    {
        if (this.pools[index] != null)
        {
            if (this.streamIds[index] > 0)
            {
                this.stop(index);
            }

            if (this.soundIds[index] > 0)
            {
                // Priority 1 and rate 1.0. loop is SoundPool's loop count: 0 plays once and -1
                // loops until stopped.
                this.streamIds[index] = this.pools[index].play(this.soundIds[index], this.volumes[index], this.volumes[index], 1, loop, 1.0F);
            }
        }
    }
}
