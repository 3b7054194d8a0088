package com.mivorio.dev786971.fatimatachtoukt.app909825;

/**
 * The styleable attribute arrays that the custom views read, from res/values/attrs.xml.
 */
final class StyleResources {
    private StyleResources() {
    }

    static final class StyleableIds {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private StyleableIds() {
        }
    }
}
