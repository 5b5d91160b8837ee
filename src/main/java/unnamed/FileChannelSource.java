package unnamed;

import com.android.apksig.util.DataSource;
import com.android.apksig.util.DataSources;

import java.nio.channels.FileChannel;

/**
 * An APK read through a file channel, whole or from offset for size bytes, as apksig reads it.
 */
public final class FileChannelSource {
    public final DataSource dataSource;

    public FileChannelSource(FileChannel channel) {
        this.dataSource = DataSources.asDataSource(channel);
    }

    public FileChannelSource(FileChannel channel, long offset, long size) {
        this.dataSource = DataSources.asDataSource(channel, offset, size);
    }
}
