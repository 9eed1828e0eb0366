/*
 * Holds one gallery image found by the loader: its file path, media id, display name and a
 * thumbnail path that is null when none could be produced; only the two paths are read back.
 */
package com.zb.facechanger.file;

public class AlbumFileItem {

    private String thumbnailPath;

    private String path;
    private int mediaId;
    private String name;

    public AlbumFileItem(String thumbnailPath, int mediaId, String path, String name) {
        this.thumbnailPath = thumbnailPath;
        this.mediaId = mediaId;
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
