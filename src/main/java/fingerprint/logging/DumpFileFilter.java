/*
 * Accepts directory entries whose name ends in .fsdump and that exist as regular files, not
 * directories.
 */
package fingerprint.logging;

import java.io.File;
import java.io.FilenameFilter;

/** 转储文件过滤器 — 只接受以 .fsdump 结尾的普通文件。 */
public final class DumpFileFilter implements FilenameFilter {

    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".fsdump") && new File(dir, name).isFile();
    }
}
