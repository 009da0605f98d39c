package com.pelvonia.asteria.statistics.graph;

import java.awt.image.BufferedImage;

/**
 * Read-only holder for a rendered image with its width, height and x and y origin, all fixed by
 * the constructor.
 */
public class GraphResult {
    private BufferedImage _image;
    private int _width;
    private int _height;
    private int _xorigin;
    private int _yorigin;

    /**
     * Only code in this package can build one; callers outside read it through the getters.
     */
    GraphResult(BufferedImage image, int width, int height, int xorigin, int yorigin) {
        _image = image;
        _width = width;
        _height = height;
        _xorigin = xorigin;
        _yorigin = yorigin;
    }

    public BufferedImage getImage() {
        return _image;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    public int getXOrigin() {
        return _xorigin;
    }

    public int getYOrigin() {
        return _yorigin;
    }
}
