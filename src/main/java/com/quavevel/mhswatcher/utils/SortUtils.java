/*
 * Sorts SmbFileDetails lists in place by one of four orders chosen with the SORT_ constants. Each
 * comparator puts non-file entries ahead of files and then orders by lower-cased name, extension,
 * size or last-modified time. sortList copies the list to an array, sorts it with the chosen
 * comparator and refills the list.
 */
package com.quavevel.mhswatcher.utils;

import com.quavevel.mhswatcher.SmbFileDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class SortUtils {
	private SortUtils() {
	}

	/**
	 * These are the values that the listing tasks read from preferences and pass to sortList.
	 */
	public static final int SORT_ALPHA = 0;
	public static final int SORT_TYPE = 1;
	public static final int SORT_SIZE = 2;
	public static final int SORT_DATE = 3;

	private static final Comparator<? super SmbFileDetails> Comparator_ALPH = new Comparator<SmbFileDetails> () {
    	@Override
	     public int compare(SmbFileDetails f1, SmbFileDetails f2) {
			// Non-files come first, then entries sort by lower-cased name; for example, the folder
			// "Zeta" precedes the file "alpha.txt".
			return f1.isFile() == f2.isFile() ? f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase()) : f1.isFile() ? 1 : -1;
	     }
	};
	private static final Comparator<? super SmbFileDetails> Comparator_SIZE = new Comparator<SmbFileDetails> () {
    	@Override
	     public int compare(SmbFileDetails f1, SmbFileDetails f2) {
			// Two directories compare by lower-cased name, a directory precedes any file, and
			// files compare by size, smallest first.
			return (f1.isDirectory() && f2.isDirectory()) ? f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase()) : f1.isDirectory() ? -1 : f2.isDirectory() ? 1 : Long.compare(f1.getSize(), f2.getSize());
	     }
	};
	private static final Comparator<? super SmbFileDetails> Comparator_TYPE = new Comparator<SmbFileDetails> () {
    	@Override
	     public int compare(SmbFileDetails f1, SmbFileDetails f2) {
			// The result stays -1 when f1 is a directory and f2 a file, and when only f1 lacks an
			// extension, so those entries come first.
			int res = -1;

			if (f1.isDirectory() && f2.isDirectory()) {
		        res =  f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
	        } else if (!f1.isDirectory() && f2.isDirectory()) {
				res = 1;
	        } else if (!f1.isDirectory() && !f2.isDirectory()) {
				String s1 = SimpleUtils.getExtension(f1.getName(), false);
				String s2 = SimpleUtils.getExtension(f2.getName(), false);

				// Files without an extension precede those with one; extensions compare
				// case-sensitively, and ties fall back to the lower-cased name.
				if (s1.isEmpty() && s2.isEmpty()) {
					res =  f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
				} else if (!s1.isEmpty()) {
					if (s2.isEmpty()) {
						res =  1;
					} else {
						res = s1.compareTo(s2);
						
						if (res == 0) {
					        res =  f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
						}

					}
				}
	        }
			
			return res;
	     }
	};
	private static final Comparator<? super SmbFileDetails> Comparator_DATE = new Comparator<SmbFileDetails> () {
    	@Override
	     public int compare(SmbFileDetails f1, SmbFileDetails f2) {
			// Non-files come first, then entries sort by modification time, oldest first.
			return f1.isFile() == f2.isFile() ? Long.compare(f1.getLastModified(), f2.getLastModified()) : f1.isFile() ? 1 : -1;
	     }
	};

	/**
	 * Null or empty input is left untouched; an unknown sortType leaves the order as it was, since
	 * the unsorted array is copied back in its original order.
	 */
	public static void sortList(ArrayList<SmbFileDetails> content, int sortType) {
		int sz = content != null ? content.size() : 0;

		if (sz != 0) {
			SmbFileDetails[] tmp = new SmbFileDetails[sz];
			
	        content.toArray(tmp);
	        switch (sortType) {
		        case SortUtils.SORT_ALPHA:
			        Arrays.sort(tmp, SortUtils.Comparator_ALPH);
			        break;
		        case SortUtils.SORT_TYPE:
		        	Arrays.sort(tmp, SortUtils.Comparator_TYPE);
		        	break;
		        case SortUtils.SORT_SIZE:
		        	Arrays.sort(tmp, SortUtils.Comparator_SIZE);
		        	break;
		        case SortUtils.SORT_DATE:
		        	Arrays.sort(tmp, SortUtils.Comparator_DATE);
		        	break;
	        }
	        
	        content.clear();
	        Collections.addAll(content, tmp);
		}
	}
}
