package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone API (com.siemens.mp.game.Light): the phone's light is not
 * rebuilt; switching it says so and keeps the state in on.
 */
public class Light {
    public static boolean on;

    public static void setLightOn() {
        on = true;
        System.out.println("Light on");
    }

    public static void setLightOff() {
        on = false;
        System.out.println("Light off");
    }
}
