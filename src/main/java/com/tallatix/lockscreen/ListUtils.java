/*
 * Factory for an empty ArrayList whose element type is inferred from where it is used.
 */
package com.tallatix.lockscreen;

import java.util.ArrayList;

public class ListUtils {

	public static <E> ArrayList<E> newList() {
		return new ArrayList<E>();
	}
}
