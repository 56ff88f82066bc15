package com.utils.glide;

/**
 * Stand-in for the image helper library's ImageLoadConfig: the options of one image load
 * through {@link GlideMgtUtil} (placeholder and error images, caching, size, blur, cross fade),
 * made with a {@link Builder} that starts from another config.
 */
public class ImageLoadConfig {

    /** Which images the disk cache keeps, as Glide 3's DiskCacheStrategy. */
    public enum DiskCache {
        NONE, SOURCE, RESULT, ALL
    }

    /** A fixed width and height to load the image at. */
    public static class OverrideSize {
        private final int width;
        private final int height;

        public OverrideSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private Integer placeHolderResId;
    private Integer errorResId;
    private boolean skipMemoryCache;
    private boolean asBitmap;
    private boolean asGif;
    private boolean crossFade = true;
    private boolean blur;
    private int radius = 8;
    private DiskCache diskCacheStrategy = DiskCache.ALL;
    private OverrideSize size;

    private ImageLoadConfig() {
    }

    private ImageLoadConfig(ImageLoadConfig from) {
        placeHolderResId = from.placeHolderResId;
        errorResId = from.errorResId;
        skipMemoryCache = from.skipMemoryCache;
        asBitmap = from.asBitmap;
        asGif = from.asGif;
        crossFade = from.crossFade;
        blur = from.blur;
        radius = from.radius;
        diskCacheStrategy = from.diskCacheStrategy;
        size = from.size;
    }

    /** The default options: cross fade, every image kept on disk. */
    static ImageLoadConfig defaults() {
        return new ImageLoadConfig();
    }

    /** A builder that starts from the options of the given config. */
    public static Builder parseBuilder(ImageLoadConfig config) {
        return new Builder(config == null ? new ImageLoadConfig() : new ImageLoadConfig(config));
    }

    public Integer getPlaceHolderResId() {
        return placeHolderResId;
    }

    public Integer getErrorResId() {
        return errorResId;
    }

    public boolean isSkipMemoryCache() {
        return skipMemoryCache;
    }

    public boolean isAsBitmap() {
        return asBitmap;
    }

    /** Whether the image is an animated GIF. */
    public boolean isAsGif() {
        return asGif;
    }

    public boolean isCrossFade() {
        return crossFade;
    }

    public boolean isBlur() {
        return blur;
    }

    public int getRadius() {
        return radius;
    }

    public DiskCache getDiskCacheStrategy() {
        return diskCacheStrategy;
    }

    public OverrideSize getSize() {
        return size;
    }

    /** Sets the options of a new config. */
    public static class Builder {
        private final ImageLoadConfig config;

        private Builder(ImageLoadConfig config) {
            this.config = config;
        }

        public Builder setPlaceHolderResId(Integer resId) {
            config.placeHolderResId = resId;
            return this;
        }

        public Builder setErrorResId(Integer resId) {
            config.errorResId = resId;
            return this;
        }

        public Builder setSkipMemoryCache(boolean skip) {
            config.skipMemoryCache = skip;
            return this;
        }

        public Builder setAsBitmap(boolean asBitmap) {
            config.asBitmap = asBitmap;
            return this;
        }

        public Builder setAsGif(boolean asGif) {
            config.asGif = asGif;
            return this;
        }

        public Builder setCrossFade(boolean crossFade) {
            config.crossFade = crossFade;
            return this;
        }

        public Builder setBlur(boolean blur) {
            config.blur = blur;
            return this;
        }

        /** The blur radius, in pixels. */
        public Builder setRadius(int radius) {
            config.radius = radius;
            return this;
        }

        public Builder setDiskCacheStrategy(DiskCache strategy) {
            config.diskCacheStrategy = strategy;
            return this;
        }

        public Builder setSize(OverrideSize size) {
            config.size = size;
            return this;
        }

        public ImageLoadConfig build() {
            return new ImageLoadConfig(config);
        }
    }
}
