package com.ibm.tklm.common.vobjects.kmip;

/**
 * One value of an attribute together with its attribute index.
 */
public class IndexedAttributeValue<T> {

	private Integer index;
	private T avi;

	public IndexedAttributeValue(Integer index, T avi) {
		this.index = index;
		this.avi = avi;
	}

	public Integer getIndex() {
		return index;
	}

	public T getAVI() {
		return avi;
	}
}
