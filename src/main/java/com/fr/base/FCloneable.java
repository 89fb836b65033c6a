package com.fr.base;

/**
 * 可以复制 (clone 公开) 与序列化的对象.
 */
public interface FCloneable extends Cloneable, java.io.Serializable {

	Object clone() throws CloneNotSupportedException;
}
