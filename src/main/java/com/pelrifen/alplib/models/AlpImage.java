/*
 * Plain mutable holder of four public string fields; it has no logic of its own.
 */
package com.pelrifen.alplib.models;

/**
 * The image
 *
 */
public class AlpImage {

    public String id;

    public String institutionId;

    public String name;

    public String originalFileId;
}
