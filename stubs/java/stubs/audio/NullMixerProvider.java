package stubs.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none (CI, headless test runs): a Java Sound
 * mixer whose output line takes audio at the real playback rate and discards it. MicroEmulator
 * plays a MIDlet's MIDI through Java Sound's synthesizer, which needs such a line to open; with
 * this on the classpath the game's players are created, started and stopped as on a handset.
 */
public class NullMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Null output", "stubs", "Discards all audio", "1") {
    };
    static final NullMixer MIXER = new NullMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    abstract static class NullLine implements Line {
        boolean open;

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are ignored here, so no LineEvent for open, start, stop or close is ever sent,
         * whereas Java Sound lines notify their listeners of these events.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static final class NullMixer extends NullLine implements Mixer {
        static final Line.Info OUTPUT = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {OUTPUT};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("only output lines: " + info);
            }
            AudioFormat format = info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0
                ? ((DataLine.Info) info).getFormats()[0] : null;
            return new NullOutput(format);
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** An output line that consumes bytes at the format's rate, as a sound card would. */
    static final class NullOutput extends NullLine implements SourceDataLine {
        AudioFormat format;
        int bufferSize;
        boolean running;
        long framesWritten;
        long startNanos;
        long framesAtStart;

        NullOutput(AudioFormat format) {
            this.format = format;
        }

        public Line.Info getLineInfo() {
            return new DataLine.Info(SourceDataLine.class, format);
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() / 2 * format.getFrameSize();
            open();
        }

        public void open(AudioFormat format) {
            open(format, -1);
        }

        public void open() {
            if (bufferSize == 0) {
                open(format != null ? format : new AudioFormat(44100, 16, 2, true, false), -1);
            }
            super.open();
        }

        /** Frames the imagined card has played so far. */
        long played() {
            if (!running) {
                return framesAtStart;
            }
            long now = framesAtStart + (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate());
            return Math.min(now, framesWritten);
        }

        public int write(byte[] data, int offset, int length) {
            // While the line is stopped, the wait below is skipped and every frame is counted at
            // once, even beyond the buffer. A stopped Java Sound line instead blocks write once
            // its buffer is full.
            int frames = length / format.getFrameSize();
            long bufferFrames = bufferSize / format.getFrameSize();
            // waits while the imagined buffer is full
            while (running && framesWritten + frames - played() > bufferFrames) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            framesWritten += frames;
            return frames * format.getFrameSize();
        }

        public void drain() {
            // On a stopped line this returns at once, even with frames still queued. Java Sound's
            // drain on a stopped line with queued data blocks until the line runs and the queue
            // empties.
            while (running && played() < framesWritten) {
                Thread.yield();
            }
        }

        public void flush() {
            framesWritten = framesAtStart = played();
            startNanos = System.nanoTime();
        }

        public void start() {
            if (!running) {
                startNanos = System.nanoTime();
                running = true;
            }
        }

        public void stop() {
            framesAtStart = played();
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            return bufferSize - (int) (framesWritten - played()) * format.getFrameSize();
        }

        public int getFramePosition() {
            return (int) played();
        }

        public long getLongFramePosition() {
            return played();
        }

        public long getMicrosecondPosition() {
            return (long) (played() * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
