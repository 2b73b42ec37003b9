/*
 * Declares a single check that decides whether a given File is a valid update file.
 */
package com.norletor.kappsystemupdater.interfaces;

import java.io.File;

public interface IUpdateFileValidator
{
    boolean isValidUpdateFile(File file);
}
