package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone API (com.siemens.mp.game.MelodyComposer): collects a BPM and
 * note and length pairs into a Melody.
 */
public class MelodyComposer {
    int bpm;
    int[] notes = new int[0];

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    public void appendNote(int note, int length) {
        int[] more = new int[notes.length + 2];
        System.arraycopy(notes, 0, more, 0, notes.length);
        more[notes.length] = note;
        more[notes.length + 1] = length;
        notes = more;
    }

    public Melody getMelody() {
        return new Melody(bpm, notes);
    }
}
