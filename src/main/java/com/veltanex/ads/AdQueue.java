/*
 * Keeps an ordered list of ad items, each with a selected flag. syncFrom rebuilds the list from an
 * AdSet in three steps: clear every flag, re-add the items for the set's ordered keys, then drop
 * whatever is still unselected. The key readers return only selected items, while the URL readers
 * scan every item.
 */
package com.veltanex.ads;

import com.app.util.CommonUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdQueue {

	private List<AdItem> items;
	public String key;

	public AdQueue(String key) {
		this.key = key;
		this.items = new ArrayList<AdItem>();
	}

	public List<AdItem> getItems() {
		return items;
	}

	/**
	 * Example: queue [A, B] and keys [B, C], with only C in the set's map. B is taken from the
	 * queue and moved to the end, C is appended, and A stays unselected and is dropped, leaving
	 * [B, C].
	 */
	public void syncFrom(AdSet sugarAds) {
		HashMap<String, AdItem> itemMap = sugarAds
				.getItemMap();
		// A null map leaves the queue and its flags untouched.
		if (itemMap == null) {
			return;
		}

		// remove previous selections
		deselectAll();

		ArrayList<String> keys = sugarAds.getOrderedKeys();

		for (int i = 0; i < keys.size(); i++) {
			String adKey = keys.get(i);

			AdItem item = itemMap
					.get(adKey);

			// try to find item in current queue
			if (item == null) {
				item = findItem(adKey);
			}

			// addItem removes any item with the same key and appends the new one, so the final
			// order follows the key order; a key found nowhere yields null, which is logged and
			// skipped.
			addItem(item);
		}

		removeDeselected();
	}

	public void deselectAll() {
		if (CommonUtil.isEmpty(items)) {
			return;
		}
		for (AdItem item : items) {
			item.setSelected(false);
		}
	}

	public void removeDeselected() {
		if (CommonUtil.isEmpty(items)) {
			return;
		}
		// Items are gathered first and removed afterwards, because removing from the list while
		// iterating it would throw ConcurrentModificationException.
		List<AdItem> itemToRemove = new ArrayList<AdItem>();
		for (AdItem item : items) {
			if (!item.isSelected()) {
				itemToRemove.add(item);
			}
		}

		for (AdItem item : itemToRemove) {
			items.remove(item);
		}
	}

	public void addItem(AdItem item) {
		if (item == null) {
			com.veltanex.logger.AdLogger.logNullItem();
			return;
		}
		AdItem existItem = findItem(item.getKey());
		if (existItem != null) {
			items.remove(existItem);
		}
		item.setSelected(true);
		items.add(item);
	}

	public List<AdItem> getSelected() {
		List<AdItem> selected = new ArrayList<AdItem>();
		for (AdItem item : items) {
			if (item.isSelected()) {
				selected.add(item);
			}
		}
		return selected;
	}

	/**
	 * Returns the first item with an equal key; a null or empty key returns null.
	 */
	public AdItem findItem(String adKey) {
		if (CommonUtil.isNullOrEmpty(adKey) || CommonUtil.isEmpty(items)) {
			return null;
		}

		for (AdItem item : items) {
			if (adKey.equals(item.getKey())) {
				return item;
			}
		}
		return null;
	}

	public void clear() {
		items.clear();
	}

	public void removeItem(AdItem item) {
		if (item == null) {
			return;
		}
		if (items.contains(item)) {
			items.remove(item);
		}
	}

	/**
	 * Only selected items whose key has text are included.
	 */
	public List<String> getKeys() {
		List<String> keys = new ArrayList<String>();
		for (AdItem item : getSelected()) {
			if (CommonUtil.hasText(item.getKey())) {
				keys.add(item.getKey());
			}
		}
		return keys;
	}

	/**
	 * Duplicates are skipped via List.contains, so URL.equals decides equality, and first-seen
	 * order is kept.
	 */
	public List<URL> getUrls() {
		List<URL> urls = new ArrayList<URL>();
		for (AdItem item : items) {
			URL url = item.getUrl();
			if (urls.contains(url)) {
				continue;
			}
			urls.add(url);
		}
		return urls;
	}

	/**
	 * Unlike getUrls, URLs are matched here by their string forms.
	 */
	public boolean containsUrl(URL url) {
		for (AdItem item : items) {
			if (url.toString().equals(item.getUrl().toString())) {
				return true;
			}
		}
		return false;
	}
}
