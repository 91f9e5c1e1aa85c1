package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK request (com.google.android.gms.ads.AdRequest): an empty request.
 */
public class AdRequest {
    private AdRequest() {
    }

    /**
     * Unlike the library's builder, this one takes no settings.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
