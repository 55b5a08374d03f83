/*
 * Plays sound effects on five PCM channels and one piece of music, and keeps a vibrator handle.
 * Each channel pairs an AudioTrack with a SoundTrack whose worker thread streams a WAV resource,
 * cached by resource id in sounds, into a track it builds to match the file's format. syncStates()
 * copies each channel's sound, head position and remaining loops into its TrackState, and update()
 * stops every channel and restarts the active ones from those copies, so syncStates() must come
 * first. pause() and update() hand music over the same way through musicPending.
 */
package game.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoundManager {

    float volume = 1f;
    int maxVolume = 1;
    /**
     * channelCount sizes the tracks, soundTracks and trackStates arrays; nextChannel is the
     * rotating channel playSound() uses next.
     */
    int channelCount = 5, nextChannel = 0;
    Context context;
    public boolean enabled;
    HashMap<Integer, SoundData> sounds;
    AudioManager audioManager;
    MediaPlayer music;
    Vibrator vibrator;
    SoundTrack soundTracks[];
    public boolean vibrationEnabled;
    AudioTrack tracks[];
    int musicId;

    public SoundManager(Context p_context) {
        int bufSize;
        enabled = true;
        vibrationEnabled = true;
        context = p_context;
        sounds = new HashMap< Integer, SoundData>();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // These starting tracks get a stereo buffer size on mono tracks; each SoundTrack.run()
        // replaces its channel's entry with a track built for the loaded sound's format.
        bufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        tracks = new AudioTrack[channelCount];
        soundTracks = new SoundTrack[channelCount];
        trackStates = new TrackState[channelCount];
        for (int i = 0; i < channelCount; i++) {
            tracks[i] = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
            soundTracks[i] = new SoundTrack();
            soundTracks[i].trackIndex = i;
            soundTracks[i].manager = this;
            trackStates[i] = new TrackState(i, false, 0, 0, 0, 0);
        }
        vibrator = (Vibrator) p_context.getSystemService(Context.VIBRATOR_SERVICE);
        volume = 1f;
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void release() {
        if (sounds != null) {
            sounds.clear();
        }
        sounds = null;
        if (music != null) {
            music.release();
        }
        music = null;
        if (audioManager != null) {
            audioManager.unloadSoundEffects();
        }
        audioManager = null;
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception e) {
            }
        }
        vibrator = null;
        // After this loop the arrays are null, so any later channel call throws
        // NullPointerException.
        for (int i = 0; i < channelCount; i++) {
            if (soundTracks[i] != null) {
                soundTracks[i].stop();
            }
            if (tracks[i] != null) {
                tracks[i].release();
            }
            tracks[i] = null;
            soundTracks[i] = null;
        }
        tracks = null;
        soundTracks = null;
        trackStates = null;
        Log.d("snd end", "del ed");
    }

    public float getVolume() {
        return volume;
    }

    public void stopAll() {
        for (int i = 0; i < channelCount; i++) {
            stopChannel(i);
        }
        stopMusic();
    }
    boolean musicPending = false;

    // restarts every channel from its saved state
    public void update() {
        // Each channel is stopped first so its worker leaves its loop; taking the SoundTrack lock
        // then waits until that worker ends, because run() holds the lock for its whole playback.
        for (int i = 0; i < channelCount; i++) {
            stopChannel(i);
            synchronized (soundTracks[i]) {
                TrackState st = trackStates[i];
                if (st.active) {
                    // startLooping() only starts a thread while state is 1, and stopChannel() just
                    // set it to 0.
                    soundTracks[i].state = 1;// play
                    soundTracks[i].soundId = st.soundId;
                    soundTracks[i].loadSound();
                    // This is a playback head position in frames; run() turns it into a byte
                    // index past the header.
                    soundTracks[i].playOffset = trackStates[i].position;
                    soundTracks[i].startLooping(trackStates[i].loops);
                }
            }
        }
        // Music is restarted only when pause() stopped it; stopMusic() clears the flag.
        if (music != null && musicPending) {
            music.start();
            musicPending = false;
        }
    }

    /**
     * Stops the channel first if its track is not stopped, so play() joins a worker that has been
     * told to end. p_loops 0 or 1 gives one pass, n above 1 gives n passes, and a negative value
     * repeats until the channel is stopped.
     */
    public void playOnChannel(int p_channel, int p_id, int p_loops) {
        if (!enabled) {
            return;
        }
        if (tracks[p_channel].getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            stopChannel(p_channel);
        }
        soundTracks[p_channel].play(context, tracks[p_channel], p_id, p_loops);
    }

    // cycles through channels 1..channelCount-1
    public void playSound(int p_id) {
        if (!enabled) {
            return;
        }
        // Channel 0 is skipped so it stays free for playOnChannel(). Example: nextChannel 4 plays
        // on 4, becomes 5 % 5 = 0, and the next call moves it to 1.
        if (nextChannel < 1) {
            nextChannel = 1;
        }
        if (tracks[nextChannel].getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            stopChannel(nextChannel);
        }
        soundTracks[nextChannel].play(context, tracks[nextChannel], p_id, 0);
        nextChannel++;
        nextChannel = nextChannel % channelCount;
    }

    /**
     * Releases the music and clears the cache and track references; the AudioTrack objects
     * themselves are only set to null here.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (sounds != null) {
            sounds.clear();
        }
        sounds = null;
        if (music != null) {
            music.release();
        }
        music = null;
        if (audioManager != null) {
            audioManager.unloadSoundEffects();
        }
        audioManager = null;
        if (tracks != null) {
            for (int i = 0; i < channelCount; i++) {
                tracks[i] = null;
            }
        }
        tracks = null;
    }

    /**
     * Snapshot of one channel taken by syncStates() and replayed by SoundManager.update();
     * position is in frames, as getPlaybackHeadPosition() reports it.
     */
    class TrackState {

        int trackId, position, soundId, loops, delay;
        boolean active;

        public TrackState(int p_trackId, boolean p_active, int p_soundId, int p_position, int p_loops, int p_delay) {
            trackId = p_trackId;
            active = p_active;
            soundId = p_soundId;
            position = p_position;
            loops = p_loops;
            delay = p_delay;
        }

        /**
         * Records the channel only while its SoundTrack state is 1; a missing track or any other
         * state zeroes every field, so the channel is not restarted. The head position falls back
         * to 0 when the AudioTrack is not initialized.
         */
        public void update(SoundTrack p_track, AudioTrack p_audi) {
            if (p_audi == null || p_track == null) {
                active = false;
                soundId = 0;
                position = 0;
                loops = 0;
                delay = 0;
                return;
            }
            if (p_track.state == 1) {
                active = true;
                soundId = p_track.soundId;
                if (p_audi.getState() == AudioTrack.STATE_INITIALIZED) {
                    position = p_audi.getPlaybackHeadPosition();
                } else {
                    position = 0;
                }
                loops = p_track.loopCount;
                delay = p_track.delay;
            } else {
                active = false;
                soundId = 0;
                position = 0;
                loops = 0;
                delay = 0;
            }
        }
    }
    TrackState trackStates[];

    /**
     * Call before update(); a channel whose worker is still playing is recorded as active with its
     * current head position and remaining loops.
     */
    public void syncStates() {
        for (int i = 0; i < channelCount; i++) {
            trackStates[i].update(soundTracks[i], soundTracks[i].audioTrack);
        }
    }

    /**
     * Worker for one channel: play() loads the sound and starts a thread on run(), which holds the
     * lock on this object for the whole playback, so other locked methods on the same channel wait
     * until it ends.
     */
    public class SoundTrack implements Runnable {

        SoundManager manager;
        Thread thread;
        /**
         * state is 1 while a worker is playing and 0 once stop() or stopChannel() ends it; the run
         * loop checks it each time round.
         */
        public int state, trackIndex = 0;
        /**
         * playOffset is a head position in frames to resume from, used once and then cleared by
         * run(); loopCount counts passes left, a negative value meaning endless.
         */
        int loopCount, dataSize, bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT),
                soundId, playOffset, writeOffset, delay = 0;
        Context context;
        AudioTrack audioTrack;
        SoundData data;
        InputStream stream;
        boolean stopRequested = false;
        private boolean interrupted;
        DataInputStream dataStream;
        float trackVolume;

        public void applyVolume() {
            synchronized (this) {
                trackVolume = getVolume();
                audioTrack.setStereoVolume(trackVolume, trackVolume);
            }
        }

        /**
         * Returns the cached SoundData when soundId was loaded before; otherwise reads the raw
         * resource into a new buffer sized by available(), parses its header and caches it.
         * soundId and context must be set first.
         */
        public boolean loadSound() {
            synchronized (this) {
                data = null;
                if (sounds.containsKey(soundId)) {
                    data = sounds.get(soundId);
                    dataSize = data.bytes.length;
                    return true;
                }
                try {
                    InputStream input = context.getResources().openRawResource(soundId);
                    dataSize = input.available();
                    input.close();
                    data = new SoundData(dataSize);
                    input = context.getResources().openRawResource(soundId);
                    input.read(data.bytes);
                    input.close();
                    // read the format fields from the WAV header
                    if (ByteUtils.readShort(data.bytes, 34) == 8) {
                        data.encoding = AudioFormat.ENCODING_PCM_8BIT;
                    } else {
                        data.encoding = AudioFormat.ENCODING_PCM_16BIT;
                    }
                    // Offsets follow the canonical 44-byte WAV header: 22 is the channel count, 24
                    // the sample rate and 34 the bits per sample; any width but 8 is treated as
                    // 16-bit and any count but 1 as stereo.
                    if (ByteUtils.readShort(data.bytes, 22) == 1) {
                        data.channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                    } else {
                        data.channels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
                    }
                    data.sampleRate = ByteUtils.readInt(data.bytes, 24);
                    sounds.put(soundId, data);
                    return true;
                } catch (IOException ex) {
                    Logger.getLogger(SoundManager.class.getName()).log(Level.SEVERE, null, ex);
                    return false;
                }
            }
        }

        /**
         * Starts a worker without waiting for an earlier one; update() calls this only after
         * taking the lock, which it gets only once the earlier worker has ended.
         */
        public void startLooping(int p_loops) {
            if (state != 1) {
                return;
            }
            loopCount = p_loops;
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Waits for this channel's earlier thread to end before taking the lock that its run()
         * needs, so each SoundTrack runs at most one. Returns without a thread if the sound cannot
         * load.
         */
        public void play(Context p_context, AudioTrack p_track, int p_id, int p_loops) {
            if (thread != null) {
                if (thread.getState() != Thread.State.TERMINATED) {
                    Log.d("play", "sound!!!!" + thread.getState());
                    try {
                        thread.join();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(SoundManager.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            synchronized (this) {
                audioTrack = p_track;
                soundId = p_id;
                context = p_context;
                playOffset = 0;
                writeOffset = 0;
                loopCount = p_loops;
                stopRequested = false;
                if (!loadSound()) {
                    return;
                }
                thread = new Thread(this);
                thread.start();
            }
        }

        public void stop() {
            if (audioTrack != null) {
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.stop();
                }
            }
            // Clearing loopCount and state before taking the lock makes a running worker leave its
            // loop, so the lock becomes free; only this channel's reference to the data is
            // dropped, not the cache entry.
            delay = 0;
            loopCount = 0;
            state = 0;
            synchronized (this) {
                data = null;
                stream = null;
                dataStream = null;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            Log.d("track End", "final");
        }

        /**
         * Builds a fresh AudioTrack for the sound's rate, channels and encoding, publishes it in
         * manager.tracks, then writes the sample data after the header once per pass, sleeping 100
         * ms each time round, until loopCount reaches 0 or state leaves 1. All of it runs under
         * the lock, and stop() ends it under the same lock.
         */
        @Override
        public void run() {
            SoundData sndData;
            int writeSize;
            state = 1;
            synchronized (this) {
                sndData = data;
                if (sndData == null) {
                    return;
                }
                // getMinBufferSize() returns a negative error code for a format it cannot play,
                // which ends the worker before any track is made.
                writeSize = AudioTrack.getMinBufferSize(sndData.sampleRate, sndData.channels,
                        sndData.encoding);
                if (writeSize < 1) {
                    return;
                }
                if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.release();
                }
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sndData.sampleRate, sndData.channels,
                        sndData.encoding, writeSize,
                        AudioTrack.MODE_STREAM);
                // Storing the new track keeps playOnChannel()'s play-state check on the track
                // actually in use.
                manager.tracks[trackIndex] = audioTrack;
                applyVolume();
                if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                    return;
                }
                try {
                    interrupted = false;
                    audioTrack.play();
                    do {
                        if (data != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            // skip the 44-byte WAV header; a saved position resumes that many
                            // frames (block align bytes each) into one pass of the data
                            if (playOffset != 0) {
                                // * and % bind left to right, so this is (playOffset times block
                                // align) % data length. Example: 30000 frames, block align 4,
                                // dataSize 100044: 120000 % 100000 = 20000, offset 20044, and
                                // 80000 bytes are written.
                                int offset = 44 + playOffset * ByteUtils.readShort(data.bytes, 32) % (dataSize - 44);
                                audioTrack.write(data.bytes, offset, dataSize - offset);
                                playOffset = 0;
                            } else {
                                // write() on a stream-mode track blocks until all bytes are
                                // queued, so with the minimum-size buffer made above each pass
                                // ends close to the end of the sound.
                                audioTrack.write(data.bytes, 44, dataSize - 44);
                            }
                            if (loopCount != 0) {
                                if (delay > 0) {
                                    Thread.sleep(delay);
                                }
                            }
                            // Only positive counts go down; 0 ends the loop after this pass and a
                            // negative count never reaches 0.
                            if (loopCount > 0) {
                                loopCount--;
                            }
                        } else if (loopCount != 0 && data != null
                                && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            // A track that stopped playing while passes remain is not written to,
                            // and the loop keeps polling without using up a pass.
                            Thread.yield();
                            System.out.println(audioTrack.getState()+" error play " + audioTrack.getPlayState());
                        }
                        Thread.sleep(100);
                        // When the head is still at 0 during playback, the track is flushed and
                        // the interrupted flag set if the head stays at 0.
                        if (audioTrack.getPlaybackHeadPosition() == 0
                                && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            Thread.yield();
                            audioTrack.flush();
                            if (audioTrack.getPlaybackHeadPosition() == 0) {
                                System.out.println("thread error");
                                interrupted = true;
                            }
                        }
                    } while (loopCount != 0 && state == 1);
                } catch (Exception e) {
                    // Any exception, including an interrupt during sleep, ends looping; stop()
                    // below still runs.
                    loopCount = 0;
                    Logger.getLogger(SoundManager.class.getName()).log(Level.SEVERE, null, e);
                }
                stop();
            }
        }
    }

    /**
     * enable() and disable() only gate new playback through playOnChannel(), playSound() and
     * playMusic(); sounds already playing continue, and update() still restarts saved channels.
     */
    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    /**
     * Pauses playing music and leaves musicPending set, so update() starts it again.
     */
    public void pause() {
        if (music != null && music.isPlaying()) {
            music.pause();
            musicPending = true;
        }
    }

    /**
     * Replaces the music with resId; a negative loops repeats it until stopped.
     */
    public void playMusic(int p_channel, int p_id, int p_loops) {
        if (!enabled) {
            return;
        }
        stopMusic();
        music = MediaPlayer.create(context, p_id);
        // When create() fails, the previous music has already been stopped and nothing plays.
        if (music == null) {
            return;
        }
        musicId = p_id;
        // Only the sign of p_loops matters: 0 or more plays once.
        music.setLooping(p_loops < 0);
        music.start();
    }

    public void stopMusic() {
        // musicPending is cleared even with no music, so update() never restarts music stopped
        // here.
        musicPending = false;
        if (music == null) {
            return;
        }
        music.stop();
        music.release();
        music = null;
        musicId = -1;
    }

    /**
     * Stops the channel's current AudioTrack and ends its worker's loop after the current pass,
     * without taking the lock or waiting for the thread; p_id is a channel index, not a sound id.
     */
    public void stopChannel(int p_id) {
        AudioTrack audioTrack = soundTracks[p_id].audioTrack;
        if (audioTrack != null) {
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                soundTracks[p_id].audioTrack.stop();
            }
        }
        soundTracks[p_id].loopCount = 0;
        soundTracks[p_id].state = 0;
    }

    /**
     * Holds a whole resource, header included, plus the format read from it; the format fields
     * stay 0 until loadSound() fills them.
     */
    class SoundData {

        byte bytes[];
        int channels, sampleRate, encoding;

        public SoundData(int p_size) {
            bytes = new byte[p_size];
            encoding = 0;
            channels = 0;
            sampleRate = 0;
        }
    }
}
