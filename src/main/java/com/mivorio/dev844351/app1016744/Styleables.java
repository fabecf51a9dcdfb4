package com.mivorio.dev844351.app1016744;

/**
 * Styleable attribute arrays used by the custom views. The arrays come from the generated R class
 * (res/values/attrs_aspect_ratio.xml), so attribute ids and index order always match.
 */
class Styleables {

    static class AspectRatioAttrs {
        // Index 0 fitTo (flags), 1 heightRatio, 2 parentId, 3 widthRatio.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
