/*
 * Holds twelve text tags for a media file plus trim and channel-mode flags, turns the tags into
 * ffmpeg -metadata arguments and passes between Android components as a Parcelable. The public
 * constructor starts every tag as an empty string. Setters and getters read and replace single
 * tags, and the Parcel constructor restores all fields in the order writeToParcel writes them.
 */
package com.ixmetor.androidstudio.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MediaMetaData implements Parcelable {
    private String title, artist, albumArtist, album, genre, publisher;
    private String composer, disc, track, language, comment, copyright;
    /**
     * Is -1 by default and changed only by reading a parcel; isTrimmed is true only for 1.
     */
    private int trimmed = -1;
    /**
     * 0 means stereo and 1 is what setStereo(false) stores; isStereo checks for 0.
     */
    private int channelMode = 0;

    public MediaMetaData() {
        // The chained assignment gives all twelve tags "", so toFfmpegArgs meets no null after
        // this constructor alone.
        title = artist = albumArtist =album = genre =
                publisher = composer = disc = track = language = comment = copyright = "";
    }

    /**
     * Must read the same types in the same order as writeToParcel writes them; a mismatch shifts
     * every later field.
     */
    private MediaMetaData(Parcel in) {
        title = in.readString();
        artist = in.readString();
        albumArtist = in.readString();
        album = in.readString();
        genre = in.readString();
        publisher = in.readString();
        composer = in.readString();
        disc = in.readString();
        track = in.readString();
        language = in.readString();
        comment = in.readString();
        copyright = in.readString();
        trimmed = in.readInt();
        channelMode = in.readInt();
    }

    /**
     * Builds pairs of "-metadata" and "key=value", 14 pairs or 28 entries; every tag is emitted,
     * so an empty one becomes e.g. "title=", and the last two pairs are fixed values.
     */
    public ArrayList<String> toFfmpegArgs() {
        ArrayList<String> args = new ArrayList<>();
        args.add("-metadata");args.add("title=" + title);
        args.add("-metadata");args.add("artist=" + artist);
        args.add("-metadata");args.add("album_artist=" + albumArtist);
        args.add("-metadata");args.add("album=" + album);
        args.add("-metadata");args.add("genre=" + genre);
        args.add("-metadata");args.add("publisher=" + publisher);
        args.add("-metadata");args.add("composer=" + composer);
        args.add("-metadata");args.add("disc=" + disc);
        args.add("-metadata");args.add("track=" + track);
        args.add("-metadata");args.add("language=" + language);
        args.add("-metadata");args.add("comment=" + comment);
        args.add("-metadata");args.add("copyright=" + (!copyright.equals("") ? copyright.contains("©") ? copyright : "© " + copyright : copyright));
        args.add("-metadata");args.add("TIT1=Media Studio");
        args.add("-metadata");args.add("encoded_by=Media Studio");
        return args;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStereo(boolean isStereo) {
        this.channelMode = isStereo ? 0 : 1;
    }

    public String getTitle() {
        return title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtist() {
        return artist;
    }

    public void setAlbumArtist(String artist) {
        this.albumArtist = artist;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    public String getAlbum() {
        return album;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getGenre() {
        return genre;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public String getComposer() {
        return composer;
    }

    public void setDisc(String disc) {
        this.disc = disc;
    }

    public String getDisc() {
        return disc;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getTrack() {
        return track;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getCopyright() {
        return copyright;
    }

    public boolean isTrimmed(){
        return trimmed == 1;
    }

    public boolean isStereo() {
        return channelMode == 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes twelve strings then two ints; keep this order in step with the Parcel
        // constructor.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(albumArtist);
        dest.writeString(album);
        dest.writeString(genre);
        dest.writeString(publisher);
        dest.writeString(composer);
        dest.writeString(disc);
        dest.writeString(track);
        dest.writeString(language);
        dest.writeString(comment);
        dest.writeString(copyright);
        dest.writeInt(trimmed);
        dest.writeInt(channelMode);
    }

    /**
     * Parcelable needs this public static field named CREATOR to rebuild instances and arrays.
     */
    public static final Parcelable.Creator<MediaMetaData> CREATOR = new Parcelable.Creator<MediaMetaData>() {
        @Override
        public MediaMetaData createFromParcel(Parcel in) {
            return new MediaMetaData(in);
        }

        @Override
        public MediaMetaData[] newArray(int size) {
            return new MediaMetaData[size];
        }
    };
}
