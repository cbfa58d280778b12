package com.alvolor.text_generator_style_text_emoji_word_maker.trending;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trending-work category, as listed in the asset trendingWorkCategories.json and in the
 * server's "categories" array: {"id":int, "name":string, "displayName":string}. Two categories
 * are equal when their ids are. Serializable so the tag input can keep it as a token.
 */
public class Category implements Serializable {

	private int id;
	private String name;
	private String displayName;

	public Category(int id, String displayName) {
		this(id, displayName, displayName);
	}

	public Category(int id, String name, String displayName) {
		this.id = id;
		this.name = name;
		this.displayName = displayName;
	}

	/**
	 * id and displayName are required; a missing name falls back to the display name.
	 */
	public static Category fromJson(JSONObject jsonObject) throws JSONException {
		String displayName = jsonObject.getString("displayName");
		return new Category(jsonObject.getInt("id"), jsonObject.optString("name", displayName), displayName);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Category && ((Category) o).getId() == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * The display name is the text of the tag chip and of the dropdown row.
	 */
	@Override
	public String toString() {
		return displayName;
	}
}
