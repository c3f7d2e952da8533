/*
 * Holds one playlist entry: a display title and a stream path.
 */
package com.bramevel.appmusic2018;

public class Song {

    public String Title;
    public String Path;

    public Song(String Path, String Title) {
        super();
        this.Path = Path;
        this.Title = Title;
    }
}
