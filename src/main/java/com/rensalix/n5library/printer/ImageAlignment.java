package com.rensalix.n5library.printer;

/**
 * Placement of an image narrower than the paper ( see PrtGraphics.printImage ).
 */
public enum ImageAlignment
{
    IMAGE_LEFT,
    IMAGE_CENTER,
    IMAGE_RIGHT
}
