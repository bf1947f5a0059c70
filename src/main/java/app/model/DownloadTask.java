/*
 * Holds one offline-map download row: the AMap city, file name and the downloaded, size and
 * progress counters, which callers set; nothing here derives progress from the others.
 */
package app.model;

import com.amap.api.maps.offlinemap.OfflineMapCity;

public class DownloadTask {
    private OfflineMapCity city;
    private String fileName;
    private int downloaded = 0;
    private int size;
    private int progress = 0;

    public OfflineMapCity getCity() {
        return city;
    }

    public int getProgress() {
        return progress;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public int getSize() {
        return size;
    }

    public String getFileName() {
        return fileName;
    }

    public void setCity(OfflineMapCity city) {
        this.city = city;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The row kind held in size: 1 = a city, 2 = a title row. */
    public int getType() {
        // getType and getSize read the same field, so setting a row kind overwrites the size and
        // setting a size changes the kind.
        return size;
    }
}
