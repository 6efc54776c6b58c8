package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone API (com.siemens.mp.game.Sound): the phone's speaker is not
 * rebuilt; a tone says what would sound.
 */
public class Sound {
    public static void playTone(int frequency, int duration) {
        System.out.println("Sound.playTone: " + frequency + " Hz, " + duration + " ms");
    }
}
