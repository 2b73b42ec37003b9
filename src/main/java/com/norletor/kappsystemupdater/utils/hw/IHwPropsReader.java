/*
 * Combined hardware code reader whose close throws no checked exception.
 */
package com.norletor.kappsystemupdater.utils.hw;

import java.io.Closeable;

public interface IHwPropsReader extends Closeable {
    @Override
    void close();

    int getPartNumberHwRevision();
}
