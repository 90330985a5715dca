/*
 * Orders files oldest-modified first and breaks equal timestamps by file name, so a sort gives a
 * repeatable order.
 */
package fingerprint.logging;

import java.io.File;
import java.util.Comparator;

/** 按最后修改时间正序比较 File，相同时间按文件名字典序排列。 */
public final class FileModifiedComparator implements Comparator<File> {

    @Override
    public final int compare(File a, File b) {
        int cmp = Long.compare(a.lastModified(), b.lastModified());
        return 0 == cmp ? a.getName().compareTo(b.getName()) : cmp;
    }
}
