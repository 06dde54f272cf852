// Stand-in for the support library's ArraySet, which support-v4 r7 lacks: a set handed on to
// java.util.HashSet.
package android.support.v4.util;

import java.util.HashSet;

/**
 * Unlike the library's array-backed ArraySet, this is a HashSet.
 */
public class ArraySet< E >
    extends HashSet< E >
{
}
