package com.fenvivo.edotarisnafullmp3;

/** Attribute arrays of the app's custom views. */
final class Styleables {

    private Styleables() {
    }

    static final class AspectRatioStyleable {
        /** Indices: 0 keep-ratio flags, 1 height ratio, 2 ratio parent, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AspectRatioStyleable() {
        }
    }
}
