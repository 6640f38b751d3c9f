/*
 * String constants for an mp3 file extension and its MIME type.
 */
package com.daldeza.ringtones;

public class StringUtils {
    public static final String DOT = ".";
    public static final String FILE_EXT_MP3 = "mp3";
    public static final String MIME_TYPE_MP3 = "audio/mpeg";
}
