/*
 * STAND-IN for a sound device, not part of Cellular Symphony.
 *
 * A Java Sound service provider (registered in stubs/META-INF/services) for machines
 * with no sound device. Its one mixer hands out a SourceDataLine that takes the audio
 * the JDK's MIDI synthesizer renders and drops it, each write taking as long as that
 * audio lasts at the line's format, as a real device would. With it on the classpath
 * MidiSystem.getSynthesizer().open() succeeds, so the program plays for real, only
 * silently. It is built into target/test-classes and is never in the program's jar.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Silent device", "stubs",
			"stand-in for a sound device", "1.0") {};
	static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 2, true, false);
	static final Line.Info LINE_INFO = new DataLine.Info(SourceDataLine.class,
			new AudioFormat[] {FORMAT, new AudioFormat(44100f, 16, 1, true, false),
				new AudioFormat(44100f, 16, 2, true, true),
				new AudioFormat(44100f, 16, 1, true, true)},
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
	static final Mixer MIXER = new SilentMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == INFO) return MIXER;
		throw new IllegalArgumentException("not this provider's mixer: " + info);
	}

	/** What the mixer and its lines share: no controls, and no listeners are told anything. */
	abstract static class PlainLine implements Line {
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls: " + control);
		}
		/**
		 * Listeners get no OPEN, CLOSE, START or STOP events, which a real line sends.
		 */
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}

	/** Hands out a new silent line for each request. */
	static class SilentMixer extends PlainLine implements Mixer {
		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE_INFO}; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return info.matches(LINE_INFO) ? getSourceLineInfo() : new Line.Info[0];
		}
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }
		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
			return new SilentLine();
		}
		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("synchronization is not supported");
		}
		public void unsynchronize(Line[] lines) {
			throw new IllegalArgumentException("synchronization is not supported");
		}
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() {}
		public void close() {}
		public boolean isOpen() { return true; }
	}

	/**
	 * Drops what is written. A write returns when the audio it carries would have been
	 * played: a clock runs ahead by each write's length, and the writer waits for it.
	 */
	static class SilentLine extends PlainLine implements SourceDataLine {
		private AudioFormat format = FORMAT;
		private int bufferSize;
		private boolean open, running;
		private long framesWritten;
		private long playedUntil;

		public void open(AudioFormat format, int bufferSize) {
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : frameBytes() * (int)format.getFrameRate() / 2;
			open = true;
		}
		public void open(AudioFormat format) { open(format, 0); }
		public void open() { open(format, 0); }
		public void close() { open = false; running = false; }
		public boolean isOpen() { return open; }
		public void start() { running = true; }
		public void stop() { running = false; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }

		public int write(byte[] b, int off, int len) {
			int frames = len / frameBytes();
			long now = System.nanoTime();
			if (playedUntil < now) playedUntil = now;
			playedUntil += (long)(frames * 1e9 / format.getFrameRate());
			framesWritten += frames;
			try {
				long wait = playedUntil - System.nanoTime();
				if (wait > 0) Thread.sleep(wait / 1000000, (int)(wait % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return frames * frameBytes();
		}

		private int frameBytes() { return Math.max(1, format.getFrameSize()); }

		/**
		 * Returns at once, where a real line blocks until its queued audio has played; here each
		 * write has already waited.
		 */
		public void drain() {}
		public void flush() {}
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return bufferSize; }
		/**
		 * Always the whole buffer, unlike a real line, whose free space shrinks while written data
		 * waits to play.
		 */
		public int available() { return bufferSize; }
		public int getFramePosition() { return (int)framesWritten; }
		public long getLongFramePosition() { return framesWritten; }
		public long getMicrosecondPosition() {
			return (long)(framesWritten * 1e6 / format.getFrameRate());
		}
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return LINE_INFO; }
	}
}
