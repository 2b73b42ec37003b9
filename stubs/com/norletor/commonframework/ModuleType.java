/*
 * Stand-in for the common framework's use mode of a board.
 */
package com.norletor.commonframework;

public enum ModuleType {
    Education,
    Enterprise
}
