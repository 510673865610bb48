// Stand-in for the maker's TBL video player SDK (com.oplus.tblplayer.misc.MediaUrl): one playlist entry, a URI with optional cipher settings.
package com.oplus.tblplayer.misc;

import android.net.Uri;

public final class MediaUrl {
    private final Uri uri;
    private final String transformation;
    private final String key;
    private final String iv;

    private MediaUrl(Builder builder) {
        this.uri = builder.uri;
        this.transformation = builder.transformation;
        this.key = builder.key;
        this.iv = builder.iv;
    }

    public Uri getUri() {
        return uri;
    }

    /** Null when the media is not encrypted. */
    public String getTransformation() {
        return transformation;
    }

    public String getKey() {
        return key;
    }

    public String getIv() {
        return iv;
    }

    public static final class Builder {
        private final Uri uri;
        private String transformation;
        private String key;
        private String iv;

        /** A plain path is taken as a file. */
        public Builder(String uri) {
            Uri parsed = Uri.parse(uri);
            this.uri = parsed.getScheme() == null ? Uri.fromFile(new java.io.File(uri)) : parsed;
        }

        public Builder setCipherConfiguration(String transformation, String key, String iv) {
            this.transformation = transformation;
            this.key = key;
            this.iv = iv;
            return this;
        }

        public MediaUrl build() {
            return new MediaUrl(this);
        }
    }
}
