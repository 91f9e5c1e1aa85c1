/*
 * Fixed service URLs. Each relative script name gets a base host prepended once, when its constant
 * is created, and getUrl returns that stored string.
 */
package com.ixmetor.androidstudio.enums;

/**
 * Backend service endpoints on the server
 */

public enum ServerEndpoint {
    EFFECTLIST(getBaseUrl() + "effects_list.php"),
    EFFECTDETAIL(getBaseUrl() + "effect_detail.php"),
    EFFECTDOWN(getBaseUrl() + "downloadVideo.php"),
    IMGDN(getBaseUrl() + "downloadimage.php"),
    /**
     * The font list is a complete Google Fonts API address and takes no base host.
     */
    FONTLISTGOOGLE("https://www.googleapis.com/webfonts/v1/webfonts");
    private String url;
    private static int serverIndex = (int) System.currentTimeMillis() % 2;

    ServerEndpoint(String url) {
        this.url = url;
    }

    /**
     * Maps serverIndex to a host: 0 gives the first host, and 1 or any other value gives the
     * second.
     */
    private static String getBaseUrl() {
        String burl;
        switch (serverIndex) {
            case 0:
                burl = "http://server-one.example/";
                break;
            case 1:
                burl = "http://server-two.example/";
                break;
            default:
                burl = "http://server-two.example/";
                break;
        }
        return burl;
    }

    public String getUrl() {
        return url;
    }
}
