package com.norletor.bindings.whiteboard.tools;

/**
 * Properties of Layered Pen.
 */
public class LayeredPenProperties extends PenProperties {
}
