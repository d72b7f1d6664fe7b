/*
 * Keeps one public static, non-final setting that any class can read or replace.
 */
package com.dallelix.birthdaysongwithname;

public class AModel {
    // Placement id of the interstitial ad shown before the player.
    public static String fb_interstitial = "birthday_song_interstitial";
}
