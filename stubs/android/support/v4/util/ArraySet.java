// Stand-in for the support library's ArraySet: a set handed on to java.util.HashSet.
package android.support.v4.util;

import java.util.HashSet;

/**
 * Unlike the library class, this is a HashSet.
 */
public class ArraySet<E> extends HashSet<E> {
}
