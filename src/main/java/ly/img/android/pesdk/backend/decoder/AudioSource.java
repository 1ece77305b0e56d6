package ly.img.android.pesdk.backend.decoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.net.Uri;

/**
 * The audio track of a video, decoded and played through an AudioTrack, whose position is the
 * playback clock.
 */
public class AudioSource extends MediaSource {

  private AudioTrack audioTrack = null;
  private int sampleRate = 44100;
  private volatile boolean playAsOutput = true;
  private volatile boolean endOfStream = false;
  /**
   * The time of the first chunk written after the last seek, -1 before it.
   */
  private volatile long startTimeInMicroseconds = -1;
  private volatile long seekTimeInMicroseconds = 0;

  protected AudioSource(Uri uri) {
    super(uri, "audio/");
  }

  /**
   * @return the audio of the video's file.
   */
  public static AudioSource create(VideoSource videoSource) {
    return new AudioSource(videoSource.uri);
  }

  public boolean hasAudio() {
    return hasTrack();
  }

  /**
   * @param playAsOutput false mutes the audio; it is still decoded as the clock.
   */
  public void setPlayAsOutput(boolean playAsOutput) {
    this.playAsOutput = playAsOutput;
    AudioTrack track = audioTrack;
    if (track != null) {
      track.setVolume(playAsOutput ? 1f : 0f);
    }
  }

  /**
   * @return true while playing and not at the end of the track.
   */
  public boolean isDecoderRunning() {
    return isPlaying() && !endOfStream;
  }

  /**
   * Decodes the next chunk and writes it to the AudioTrack, which blocks while its buffer is full.
   */
  public synchronized void fillAudioTrackBuffer() {
    boolean more = pullNextRawData((info, data) -> {
      AudioTrack track = getAudioTrack();
      if (startTimeInMicroseconds < 0) {
        startTimeInMicroseconds = info.presentationTimeUs;
      }
      track.write(data, 0, data.length);
    });
    if (!more) {
      endOfStream = true;
    }
  }

  @SuppressWarnings("deprecation")
  private AudioTrack getAudioTrack() {
    if (audioTrack == null) {
      MediaFormat format = getRawFormat();
      sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channelMask = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
          ? AudioFormat.CHANNEL_OUT_MONO
          : AudioFormat.CHANNEL_OUT_STEREO;
      int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
      audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
          AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2, AudioTrack.MODE_STREAM);
      audioTrack.setVolume(playAsOutput ? 1f : 0f);
      if (isPlaying()) {
        audioTrack.play();
      }
    }
    return audioTrack;
  }

  /**
   * @return the time of the audio being heard, in nanoseconds.
   */
  public long getPlayTimeInNanoseconds() {
    AudioTrack track = audioTrack;
    long startTime = startTimeInMicroseconds;
    if (track == null || startTime < 0) {
      return seekTimeInMicroseconds * 1000;
    }
    long frames = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
    return startTime * 1000 + frames * 1000000000L / sampleRate;
  }

  @Override
  public synchronized void seekTo(long timeInMicroseconds, int mode) {
    super.seekTo(timeInMicroseconds, mode);
    endOfStream = false;
    startTimeInMicroseconds = -1;
    seekTimeInMicroseconds = timeInMicroseconds;
    if (audioTrack != null) {
      // A track only flushes while paused; its head position starts again at 0.
      audioTrack.pause();
      audioTrack.flush();
      if (isPlaying()) {
        audioTrack.play();
      }
    }
  }

  @Override
  public synchronized void play() {
    super.play();
    if (audioTrack != null) {
      audioTrack.play();
    }
  }

  @Override
  public void pause() {
    super.pause();
    AudioTrack track = audioTrack;
    if (track != null) {
      track.pause();
    }
  }

  @Override
  public synchronized void release() {
    if (audioTrack != null) {
      audioTrack.release();
      audioTrack = null;
    }
    startTimeInMicroseconds = -1;
    super.release();
  }
}
