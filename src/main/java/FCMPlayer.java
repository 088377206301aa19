/*
 * Plays cell data from a FileSpec as MIDI notes on the default Java synthesizer, and can record
 * the same events into a sequence saved to a file picked in a save dialog. The constructor obtains
 * and opens the synthesizer and sets midiAvailable; the other methods use synthR without a null
 * check, so they rely on that having succeeded. play sounds one test note per instrument slot,
 * then steps through the cells: in each step every active slot gets a note from fs.getNextNote,
 * the notes sound for duration milliseconds and are then stopped, and the recording time moves on
 * by that duration converted to ticks.
 */
import java.awt.FileDialog;
import java.io.File;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;

public class FCMPlayer {

    /**
     * These are computed once, in integer arithmetic, when the class loads: TEMPOPS is 120 / 60 =
     * 2 and MILLISPERTICK is 1000 / (50 * 2) = 10. Changing TICKSPQ or TEMPOPM afterwards does not
     * update them.
     */
    public static int TICKSPQ = 50; // ticks per quarter note
    // beats per minute
    public static int TEMPOPM = 120;
    public static int TEMPOPS = TEMPOPM / 60;
    public static int MILLISPERTICK = 1000 / (TICKSPQ * TEMPOPS);
    public boolean midiAvailable;
    int channel;
    Synthesizer synthR = null;
    MidiChannel[] channels;
    Instrument[] instr;
    Soundbank sb;
    FileDialog fd = null;
    private String outPath = "*.mid";
    CellSymphony cSymph;

    public FCMPlayer(CellSymphony cSymph) {
        this.cSymph = cSymph;
        try {
            synthR = MidiSystem.getSynthesizer();
            synthR.open();
            midiAvailable = true;
        }
        catch (MidiUnavailableException ex) {
            midiAvailable = false;
        }

    }

    /**
     * Returns the current program number of each synthesizer channel, indexed by channel, or null
     * when there are none.
     */
    public int[] getPrograms() {
        MidiChannel[] mcA = synthR.getChannels();
        if (mcA != null && mcA.length > 0) {
            int[] programs = new int[mcA.length];
            for (int i = 0; i < mcA.length; i++) {
                programs[i] = mcA[i].getProgram();
            }
            return programs;
        }
        return null;
    }

    /**
     * Also caches the default soundbank and its instruments in sb and instr; a null slot in the
     * instrument list appears as the text "null" so names stays index-aligned with instr.
     */
    public String[] getInstruments() {
        sb = synthR.getDefaultSoundbank();
        if (sb != null) {
            System.out.println("soundbank. Vendor: " +
                    sb.getVendor() +
                    " Name: " +
                    sb.getName());
            instr = sb.getInstruments();
            if (instr != null) {
                String[] names = new String[instr.length];
                for (int i = 0; i < instr.length; i++) {
                    if (instr[i] != null) {
                        names[i] = instr[i].getName();
                    } else {
                        names[i] = "null";
                    }
                }
                return names;
            }
            return null;
        }
        return null;
    }

    /**
     * Plays note 60 (middle C) at velocity 126 for half a second on channel ch1 with program prog,
     * blocking the caller for that time.
     */
    public void testPlay(int ch1, int prog) {
        boolean ok = true;

        try {
            synthR.open();
        }
        catch (MidiUnavailableException ex) {
            ex.printStackTrace();
            return;
        }

        if ((channels = synthR.getChannels()) == null) {
            ok = false;
        }

        if (ok) {
            MidiChannel mChannel = channels[ch1];
            mChannel.programChange(prog);
            mChannel.noteOn(60, 126);
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException ex) {
            }
            mChannel.noteOff(60);
        }
    }

    public boolean play(FileSpec fs,
                        int[] pitchPar,
                        int[] prog,
                        int volumePar,
                        int every,
                        int total,
                        int duration,
                        boolean isRecording) {

        // Both arrays are checked, and prog must cover every pitch slot, before the synthesizer is
        // touched; on failure play returns false.
        if (prog == null || pitchPar == null) {
            return false;
        }

        int numInst = pitchPar.length;
        int mfTime = 0;
        // Duration in milliseconds is rounded to the nearest tick: with 10 ms per tick, 250 gives
        // 25 and 4 gives 0, which is raised to 1.
        int mfDuration = (duration + MILLISPERTICK / 2) / MILLISPERTICK;
        if (mfDuration <= 0) {
            mfDuration = 1;
        }
        boolean lastN = false;

        if (prog.length < numInst) {
            return false;
        }

        Note[] n = new Note[numInst];

        boolean ok = true;
        Sequence sequence = null;
        Track track = null;

        try {
            synthR.open();
        }
        catch (MidiUnavailableException ex) {
            ex.printStackTrace();
            return false;
        }

        if ((channels = synthR.getChannels()) == null) {
            ok = false;
        }

        // The sequence resolution is TICKSPQ ticks per quarter note. If creation fails, track
        // stays null and the add methods absorb the resulting exceptions, so no events are
        // recorded.
        if (isRecording) {
            try {
                sequence = new Sequence(Sequence.PPQ, TICKSPQ);
                track = sequence.createTrack();
            }
            catch (Exception ex) {
            }
        }

        // A negative program marks a silent slot. Each active slot, whose index is also its MIDI
        // channel, gets its program set and a half-second test note, and the program change is
        // recorded at tick 0.
        for (int j = 0; j < numInst; j++) {
            if (prog[j] >= 0) {
                if (isRecording) {
                    addChangeProgram(track, j, prog[j]);
                }
                channels[j].programChange(prog[j]);
                channels[j].noteOn(60, 126);
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException ex) {
                }
                channels[j].noteOff(60);
            }
        }

        // If prelude fails, no events are played and play reports false.
        if (!fs.prelude()) {
            ok = false;
        }

        // Stops at the requested total, at the file's cell total or as soon as ok is false. lastN
        // tells getNextNote which slot is the last of the step.
        for (int i = 0; ok && i < total && i < fs.total; i++) {

            for (int j = 0; j < numInst; j++) {
                lastN = j == numInst - 1;
                if (prog[j] >= 0) {
                    if ((n[j] = fs.getNextNote(every,
                            pitchPar[j],
                            volumePar,
                            lastN)) != null) {
                        // A note with non-positive pitch or volume is not started, but n[j] still
                        // holds it, so the note-off step below is still sent and recorded for its
                        // pitch.
                        if (n[j].pitch <= 0 || n[j].volume <= 0) {
                            continue;
                        }
                        if (isRecording) {
                            addNoteOn(track, j, mfTime, n[j].pitch, n[j].volume);
                        }
                        channels[j].noteOn(n[j].pitch, n[j].volume);
                    }
                } else {
                    // Silent slots still call getNextNote, with -1 as the pitch parameter, so
                    // every slot makes one call per step.
                    fs.getNextNote(every, -1, volumePar, lastN);
                }
            }
            // The tick moves on before the note-offs are recorded, so with duration 250 a note
            // starts at tick 0, ends at 25, and the next step starts at 25.
            mfTime += mfDuration;
            try {
                Thread.sleep(duration);
            }
            catch (InterruptedException ex) {
            }

            // A slot whose cell gave no note has none to end.
            for (int j = 0; j < numInst; j++) {
                if (prog[j] >= 0 && n[j] != null) {
                    channels[j].noteOff(n[j].pitch);
                    if (isRecording) {
                        addNoteOff(track, j, mfTime, n[j].pitch, n[j].volume);
                    }
                }
            }

        }
        // postlude runs whether or not prelude succeeded.
        fs.postlude();
        if (isRecording) {
            String filename;

            // determine what kinds of MIDI file types can be written with Sequence objects
            int[] allowedTypes = MidiSystem.getMidiFileTypes(sequence);

            // exit if invalid or no file type
            if (allowedTypes.length == 0) {
                System.out.println("No supported MIDI file types.");
            } else {
                if ((filename = getFilename()) != null) {
                    try {
                        // write the MIDI sequence to the MIDI file
                        MidiSystem.write(sequence, allowedTypes[0], new File(filename));
                    }
                    catch (Exception e) {
                        System.out.println("Error writing file.");
                    }
                }

            }
        }
        return ok;
    }

    /**
     * The slot index is used as the MIDI channel; setMessage rejects out-of-range data such as a
     * channel above 15 with an exception, which is swallowed, so that event is simply not
     * recorded.
     */
    private void addNoteOn(Track track, int chan, int startTick, int key, int velocity) {
        ShortMessage on = new ShortMessage();
        try {
            on.setMessage(ShortMessage.NOTE_ON, chan, key, velocity);
            track.add(new MidiEvent(on, startTick));
        }
        catch (Exception ex) {
        }
    }

    private void addNoteOff(Track track, int chan, int stopTick, int key, int velocity) {
        ShortMessage off = new ShortMessage();
        try {
            off.setMessage(ShortMessage.NOTE_OFF, chan, key, velocity);
            track.add(new MidiEvent(off, stopTick));
        }
        catch (Exception ex) {
        }
    }

    /**
     * Program changes are placed at tick 0, ahead of every note in the track.
     */
    private void addChangeProgram(Track track, int chan, int instr) {
        ShortMessage sm = new ShortMessage();
        try {
            sm.setMessage(ShortMessage.PROGRAM_CHANGE, chan, instr, 0);
            track.add(new MidiEvent(sm, 0));
        }
        catch (Exception ex) {
        }
    }

    /**
     * The dialog is created once and reused, preset to the last chosen name; the result is the
     * directory joined to the name, or null when the user cancels.
     */
    private String getFilename() {
        String name;
        String dirName;

        if (fd == null) {
            fd = new FileDialog(cSymph,
                    "MIDI output file",
                    FileDialog.SAVE);
        }
        fd.setFile(outPath);
        fd.setVisible(true);

        if ((name = fd.getFile()) != null) {
            outPath = name;
            dirName = fd.getDirectory();
            return dirName + name;
        }

        return null;
    }

}
