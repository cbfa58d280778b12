/*
 * A minimal mutable Map.Entry holding a key and a value; setValue stores the new value and returns
 * the one it replaced.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.models;

import java.util.Map;

public class KeyValueEntry<K, V> implements Map.Entry<K, V> {

	private K key;
	
	private V value;

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public V getValue() {
		return value;
	}

	@Override
	public V setValue(V object) {
		V previous = this.value;
		this.value = object;
		return previous;
	}

}
