/*
 * Keeps two stream addresses for a camera, an HLS playlist address and an RTSP address, and
 * setLiveStreamURI sorts an incoming address into one of them by its form.
 */
package com.garlarex.hm.utils.beans;

public class LiveStreamURIBean {

    public static final int LIVE_VIEW_NOT_AVAILABLE = 0;

    public static final String M3U8 = "m3u8";
    public static final String RTSP = "rtsp";

    private String cameraStreamUrl;
    private String androidRtspStreamUrl;

    public String getLiveStreamURI() {
        return cameraStreamUrl;
    }

    public String getRtspLiveStreamURI() {
        return androidRtspStreamUrl;
    }

    public void setLiveStreamURI(String cameraStreamUrl) {
        if (cameraStreamUrl.endsWith(M3U8)) {
            this.cameraStreamUrl = cameraStreamUrl;
        } else if (cameraStreamUrl.startsWith(RTSP)) {
            this.androidRtspStreamUrl = cameraStreamUrl;
        }
    }

    public void setRtspLiveStreamURL(String androidRtspLiveStreamUrl) {
        this.androidRtspStreamUrl = androidRtspLiveStreamUrl;
    }

    @Override
    public String toString() {
        return "LiveStreamURIBean [androidRtspStreamUrl="
                + androidRtspStreamUrl + ", cameraStreamUrl=" + cameraStreamUrl
                + "]";
    }
}
