/*
 * Gson fills the private fields by reflection from JSON keys of the same names, so renaming a
 * field stops it from receiving its value.
 */
package com.tencent.qqmusic.third.api.contract;

/**
 * Replacement for QQ Music's API contract: the plain data that Gson turns to and from the JSON
 * that the API exchanges, with the getters and setters the bridge calls.
 */
public class Data {
    public static class Song {
        private String id;
        private String mid;
        private String title;
        private int type;
        private Singer singer;
        private Album album;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getMid() { return mid; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public int getType() { return type; }
        public Singer getSinger() { return singer; }
        public Album getAlbum() { return album; }
    }

    public static class Singer {
        private String title;

        public String getTitle() { return title; }
    }

    public static class Album {
        private String title;
        private String coverUri;

        public String getTitle() { return title; }
        public String getCoverUri() { return coverUri; }
    }

    public static class FolderInfo {
        private String id;
        private int type;
        private String mainTitle;
        private boolean isSongFolder;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public int getType() { return type; }
        public void setType(int type) { this.type = type; }
        public void setMainTitle(String mainTitle) { this.mainTitle = mainTitle; }
        public boolean isSongFolder() { return isSongFolder; }
    }
}
