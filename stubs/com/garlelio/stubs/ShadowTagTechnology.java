package com.garlelio.stubs;

import org.robolectric.annotation.Implements;

/**
 * Stands in for nothing: it replaces Robolectric's own shadow of BasicTagTechnology (which fakes
 * connect()) so that the phone's real connect(), transceive() and close() reach the tag service
 * of the stand-in card.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagTechnology {
}
