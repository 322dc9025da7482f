/*
 * A mutable holder for two strings. Both start null with the empty constructor, and either can be
 * replaced through its setter.
 */
package com.tallatix.notification;

public class TextPair {
	private String first;
	private String second;
	
	public TextPair() {}
	
	public TextPair(String first, String second) {
		this.first = first;
		this.second = second;
	}

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getSecond() {
		return second;
	}

	public void setSecond(String second) {
		this.second = second;
	}

}
