package com.elravo.giwebview;

/**
 * How the web view is shown: close button, orientation, and the interim page shown while the
 * target loads (off unless set).
 */
public class GIWebViewParams {
    public boolean mCloseButton;
    public GIWebViewOrientation mOrientation;
    public boolean mInterimEmbeddedPage;
    public String mInterimEmbeddedPageBackground;
    public String mInterimEmbeddedPageSpinnerColor;

    public GIWebViewParams(boolean closeButton, GIWebViewOrientation orientation) {
        mCloseButton = closeButton;
        mOrientation = orientation;
    }
}
