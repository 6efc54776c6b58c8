package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone API (com.siemens.mp.game.Melody): the phone's speaker is not
 * rebuilt; playing says what would sound and keeps it in lastPlayed.
 */
public class Melody {
    //! The melody that played last, null once stopped.
    public static Melody lastPlayed;

    public final int bpm;
    public final int[] notes;

    Melody(int bpm, int[] notes) {
        this.bpm = bpm;
        this.notes = notes;
    }

    public void play() {
        lastPlayed = this;
        System.out.println("Melody.play: " + this);
    }

    public static void stop() {
        lastPlayed = null;
        System.out.println("Melody.stop");
    }

    //! The BPM, then each note and length pair.
    public String toString() {
        StringBuffer text = new StringBuffer(bpm + " bpm");
        for (int i = 0; i < notes.length; i += 2)
            text.append(' ').append(notes[i]).append('/').append(notes[i + 1]);
        return text.toString();
    }
}
