/*
 * Sorts an Enumeration of FileTransferRemoteFile entries for display. sort first splits them into
 * directories, links that are not directories, and plain files. It then sorts each group with the
 * pluggable comparator and joins the groups, with directories first when ascending and last when
 * descending. The sort direction is stored both here and in the comparator. setAscendent updates
 * both, and the comparator's copy decides the order inside each group.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.SuppressObfuscation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

@SuppressObfuscation
public class FileTransferRemoteSort {
    /**
     * sort consumes this enumeration and then replaces it with one over the sorted result, so
     * getData keeps returning usable data.
     */
    private Enumeration data;
    private boolean ascendent = true;

    public FileTransferRemoteSort(Enumeration e, FileTransferRemoteComparator comparator) {
        data = e;
        this.comparator = comparator;
    }

    private FileTransferRemoteComparator comparator;


    public FileTransferRemoteComparator getComparator() {
        return comparator;
    }

    public void setComparator(FileTransferRemoteComparator comparator) {
        this.comparator = comparator;
    }

    public void setAscendent(boolean ascendent) {
        this.ascendent = ascendent;
        // Keeps the comparator's direction in step with the group order. setComparator does not do
        // this, so a comparator set later keeps whatever direction it already had.
        comparator.setAscendent(ascendent);
    }

    public boolean isAscendent() {
        return ascendent;
    }

    public void setData(Enumeration e) {
        data = e;
    }

    public Enumeration getData() {
        return data;
    }

    public Enumeration sort() {
        // Drains the enumeration; the same enumeration cannot be read again afterwards.
        List listData = asArrayList(data);
        List directoryData = getDataByType(listData, true, false);
        List linkData = getDataByType(listData, false, true);
        List fileData = getDataByType(listData, false, false);
        // Collections.sort is stable, so entries the comparator calls equal keep their input
        // order.
        Collections.sort(directoryData, comparator);
        Collections.sort(linkData, comparator);
        Collections.sort(fileData, comparator);
        listData = new ArrayList();
        // Descending reverses the group order as well; within each group, the comparator has
        // already negated its result.
        if (ascendent) {
            listData.addAll(directoryData);
            listData.addAll(linkData);
            listData.addAll(fileData);
        } else {
            listData.addAll(fileData);
            listData.addAll(linkData);
            listData.addAll(directoryData);
        }
        data = Collections.enumeration(listData);
        return data;
    }

    private List asArrayList(Enumeration e) {
        List list = new ArrayList();
        while (e.hasMoreElements()) {
            list.add(e.nextElement());
        }
        return list;
    }

    /**
     * An entry flagged both directory and link is placed in the directory group only.
     */
    private List getDataByType(List data, boolean directory, boolean link) {
        // Scans the whole list on each call; sort calls it three times, once for each group.
        Iterator i = data.iterator();
        List newData = new ArrayList();
        while (i.hasNext()) {
            FileTransferRemoteFile file = (FileTransferRemoteFile) i.next();
            if (file.isDirectory() && directory) {
                newData.add(file);
                continue;
            }
            // Excludes directories so that an entry flagged as both is not also added to the link
            // group.
            if (file.isLink() && !file.isDirectory() && link) {
                newData.add(file);
                continue;
            }
            // A plain file has neither flag, and only the call that asks for neither flag collects
            // it.
            if (!file.isDirectory() && !file.isLink() && !directory && !link) {
                newData.add(file);
                continue;
            }
        }

        return newData;
    }

    @SuppressObfuscation
    public static abstract class FileTransferRemoteComparator implements Comparator {
        /**
         * Shared by all comparators; each subclass negates its result when this is false.
         */
        protected boolean isAscendent = true;

        public void setAscendent(boolean ascendent) {
            isAscendent = ascendent;
        }

        public boolean getAscendent() {
            return isAscendent;
        }

        public abstract int compare(Object o1, Object o2);

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Two comparators are equal only if they are the same class with the same direction.
            if (o == null || getClass() != o.getClass()) return false;

            FileTransferRemoteComparator that = (FileTransferRemoteComparator) o;
            return isAscendent == that.isAscendent;
        }

        @Override
        public int hashCode() {
            return (isAscendent ? 1: 0);
        }
    }

    @SuppressObfuscation
    public static class FileNameComparator extends FileTransferRemoteComparator {
        public int compare(Object o1, Object o2) {
            FileTransferRemoteFile file1 = (FileTransferRemoteFile) o1;
            FileTransferRemoteFile file2 = (FileTransferRemoteFile) o2;
            int result = 0;
            String fileName1 = file1.getFilename();
            String fileName2 = file2.getFilename();
            // Case-insensitive. If either name is null the entries compare as equal. Example:
            // "readme" vs "Readme" gives 0; "a" vs "B" is negative.
            result = ((fileName1 != null) && (fileName2 != null)) ? fileName1.compareToIgnoreCase(fileName2) : 0;
            if (!isAscendent)
                result = -result;
            return result;
        }
    }

    @SuppressObfuscation
    public static class FileDateComparator extends FileTransferRemoteComparator {
        public int compare(Object o1, Object o2) {
            int result = 0;
            FileTransferRemoteFile file1 = (FileTransferRemoteFile) o1;
            FileTransferRemoteFile file2 = (FileTransferRemoteFile) o2;
            Date fileDate1 = file1.getFileDate();
            Date fileDate2 = file2.getFileDate();
            // Entries with a null date compare as equal to any other entry.
            result = ((fileDate1 != null) && (fileDate2 != null)) ? fileDate1.compareTo(fileDate2) : 0;
            if (!isAscendent)
                result = -result;
            return result;
        }
    }

    @SuppressObfuscation
    public static class FileSizeComparator extends FileTransferRemoteComparator {
        public int compare(Object o1, Object o2) {
            int result = 0;
            FileTransferRemoteFile file1 = (FileTransferRemoteFile) o1;
            FileTransferRemoteFile file2 = (FileTransferRemoteFile) o2;
            Long fileSize1 = new Long(file1.getFilesize());
            Long fileSize2 = new Long(file2.getFilesize());
            // Compares sizes numerically; the result is negated below when the sort is descending.
            result = ((fileSize1 != null) && (fileSize2 != null)) ? fileSize1.compareTo(fileSize2) : 0;
            if (!isAscendent)
                result = -result;
            return result;
        }
    }
}
